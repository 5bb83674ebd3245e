/*
 * Gives JavaFX nodes visual feedback through mouse event filters: a click with no drag fades the
 * node's opacity down and back up, and hovering turns a shared glow effect on and off. Each call
 * registers new filters, so calling a method twice on the same node stacks the reactions.
 */
package com.ixnorel.fx.lib.controls;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.effect.Glow;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

public class Effects {

	public static final Effect BACKGROUND = new ColorAdjust(0.5, 0.0, 0.2, 0.0); 
	public static final Effect GLOW = new Glow(1.0);
	
	public static void addClickAnimation(Node node) {
		
		final Timeline timeline = new Timeline();
		
		// Add key frame to revert button opacity
		KeyValue kv = new KeyValue(node.opacityProperty(), 0.2);
		// With two cycles and auto-reverse, opacity moves from its current value to 0.2 over 150
		// ms and then back, so one click animates for 300 ms.
		KeyFrame kf = new KeyFrame(Duration.millis(150), kv );
		timeline.getKeyFrames().add(kf);
		
		// Automatically play timeline and reverse it
		timeline.setCycleCount(2);
		timeline.setAutoReverse(true);
		
		// Event handler
		node.addEventFilter(MouseEvent.MOUSE_CLICKED, 
				new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						// Only clicks where the pointer stayed still since the press start the
						// fade, so drag gestures do not trigger it.
						if (event.isStillSincePress())
							timeline.play();
					}
		});
	}
	

	public static void addMouseOverAnimation(final Node node) {
		node.addEventFilter(MouseEvent.MOUSE_ENTERED, 
				new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						node.setEffect(GLOW);
					}
		});
		
		node.addEventFilter(MouseEvent.MOUSE_EXITED, 
				new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						// Setting null removes whatever effect the node had, not only the glow.
						node.setEffect(null);
					}
		});
	}
}
