/*
 * Checks Effects' mouse-over glow and click fade on a bare Rectangle, firing synthetic mouse
 * events on the JavaFX thread and following its opacity through a listener and two latches.
 */
package com.ixnorel.fx.lib.controls;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.*;
import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.input.*;
import javafx.scene.shape.Rectangle;
import org.junit.jupiter.api.*;

class EffectsTest {

	@BeforeAll
	static void startFx() {
		// Keeps the toolkit alive for later tests; startup throws IllegalStateException when
		// another test already started it, and that case is ignored.
		Platform.setImplicitExit(false);
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	static MouseEvent mouse(EventType<MouseEvent> type) {
		return new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, false, false, false,
				false, false, true, null);
	}

	/** The mouse over a node makes it glow; a click fades it to 0.2 and back */
	@Test
	void glowAndClickFade() throws Exception {
		Rectangle node = new Rectangle(10, 10);
		CountDownLatch faded = new CountDownLatch(1), back = new CountDownLatch(1);
		// Opacity below 0.3 marks the fade toward 0.2, and a later return to exactly 1 marks the
		// way back.
		node.opacityProperty().addListener((o, was, now) -> {
			if (now.doubleValue() < 0.3)
				faded.countDown();
			else if (faded.getCount() == 0 && now.doubleValue() == 1)
				back.countDown();
		});
		// Run as a FutureTask so assertion failures on the FX thread come back through get.
		FutureTask<Void> task = new FutureTask<>(() -> {
			Effects.addClickAnimation(node);
			Effects.addMouseOverAnimation(node);
			node.fireEvent(mouse(MouseEvent.MOUSE_ENTERED));
			assertSame(Effects.GLOW, node.getEffect());
			node.fireEvent(mouse(MouseEvent.MOUSE_EXITED));
			assertNull(node.getEffect());
			node.fireEvent(mouse(MouseEvent.MOUSE_CLICKED));
			return null;
		});
		Platform.runLater(task);
		task.get(10, TimeUnit.SECONDS);
		assertTrue(faded.await(10, TimeUnit.SECONDS));
		assertTrue(back.await(10, TimeUnit.SECONDS));
	}
}
