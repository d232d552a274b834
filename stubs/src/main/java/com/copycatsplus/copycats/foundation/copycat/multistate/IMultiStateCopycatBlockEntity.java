// Stand-in for Copycats+'s multi-state copycat block entity (the other mod): where its materials are kept.
package com.copycatsplus.copycats.foundation.copycat.multistate;

public interface IMultiStateCopycatBlockEntity {
    MaterialItemStorage getMaterialItemStorage();
}
