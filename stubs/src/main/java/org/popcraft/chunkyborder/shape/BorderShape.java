// Stand-in for Chunky Border's org.popcraft.chunkyborder.shape.BorderShape: a border as its client draws it.
package org.popcraft.chunkyborder.shape;

public interface BorderShape {
}
