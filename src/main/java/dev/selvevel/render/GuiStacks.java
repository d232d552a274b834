package dev.selvevel.render;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Deque;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2fStack;

/**
 * Lets Selvevel draw on a GUI graphics context under a pose stack of its own,
 * and pops any scissors it leaves pushed. The scissor stack is private, so it
 * is found by reflection: a field of a class nested in GuiGraphicsExtractor
 * that has a method taking a ScreenRectangle, and the Deque inside that class.
 * If no such field exists, class initialisation fails and says so.
 */
public final class GuiStacks {
	/** Swaps the pose stack of a graphics context; the context is cast to this. */
	public interface Poses {
		void selvevel$setPose(Matrix3x2fStack pose);
	}

	private static final Field SCISSOR_STACK;
	private static final Field SCISSOR_LIST;
	/** The pose stack Selvevel draws under, reused across passes. */
	private static final Matrix3x2fStack OWN = new Matrix3x2fStack(16);

	/**
	 * Held statically, so enter and leave pair one at a time: a second enter before leave
	 * overwrites the depth and pose that the first must restore.
	 */
	private static int scissorsFound;
	private static Matrix3x2fStack callerPose;

	static {
		Field stack = null, list = null;
		for (Field field : GuiGraphicsExtractor.class.getDeclaredFields()) {
			Class<?> type = field.getType();
			// Only a field whose type is nested in GuiGraphicsExtractor and has a one-argument
			// method taking a ScreenRectangle qualifies, and the first such field whose class
			// holds a Deque wins.
			if (type.getEnclosingClass() != GuiGraphicsExtractor.class || !pushesRectangles(type)) continue;
			for (Field inside : type.getDeclaredFields()) {
				if (Deque.class.isAssignableFrom(inside.getType())) {
					stack = field;
					list = inside;
					break;
				}
			}
			if (stack != null) break;
		}
		if (stack == null) throw new IllegalStateException("Selvevel didn't find the GUI graphics' scissor stack");
		stack.setAccessible(true);
		list.setAccessible(true);
		SCISSOR_STACK = stack;
		SCISSOR_LIST = list;
	}

	private GuiStacks() {
	}

	/** A class pushes rectangles if one of its methods takes a ScreenRectangle. */
	private static boolean pushesRectangles(Class<?> type) {
		for (Method method : type.getDeclaredMethods()) {
			if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == ScreenRectangle.class) {
				return true;
			}
		}
		return false;
	}

	public static int scissorDepth(GuiGraphicsExtractor graphics) {
		try {
			return ((Deque<?>) SCISSOR_LIST.get(SCISSOR_STACK.get(graphics))).size();
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Note how many scissors the graphics context arrived with and remember its
	 * pose, then put our own pose stack on it, starting from a copy of that pose.
	 */
	public static void enter(GuiGraphicsExtractor graphics) {
		scissorsFound = scissorDepth(graphics);
		callerPose = graphics.pose();
		// Clearing first drops any matrices a previous pass left pushed, so the copy starts at the
		// bottom of the stack.
		OWN.clear();
		OWN.set(callerPose);
		((Poses) graphics).selvevel$setPose(OWN);
	}

	/**
	 * Pop every scissor pushed since {@link #enter}, then hand the graphics
	 * context back its own pose, even if popping fails.
	 */
	public static void leave(GuiGraphicsExtractor graphics) {
		try {
			// If scissors below the entry depth were popped in between, extra is negative and
			// nothing is popped.
			int extra = scissorDepth(graphics) - scissorsFound;
			for (; extra > 0; extra--) graphics.disableScissor();
		} finally {
			((Poses) graphics).selvevel$setPose(callerPose);
		}
	}
}
