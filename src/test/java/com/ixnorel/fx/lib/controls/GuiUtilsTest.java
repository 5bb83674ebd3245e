/*
 * Checks two GuiUtils helpers on real JavaFX nodes: column fitting on a table shown in a stage,
 * and recursive expansion of a tree. EffectsTest starts the FX toolkit once for the class.
 */
package com.ixnorel.fx.lib.controls;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.*;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.stage.Stage;
import org.junit.jupiter.api.*;

class GuiUtilsTest {

	@BeforeAll
	static void startFx() {
		EffectsTest.startFx();
	}

	/**
	 * Runs call on the FX application thread and blocks for its result for at most 10 seconds. A
	 * failure inside call comes out of get as an ExecutionException, and a stalled FX thread as a
	 * TimeoutException.
	 */
	static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/** autoFitTable stretches the columns to the table width less 20 and fixes them */
	@Test
	void autoFitTable() throws Exception {
		TableView<String> table = new TableView<>(FXCollections.observableArrayList("short", "a much longer cell text"));
		TableColumn<String, String> a = new TableColumn<>("A"), b = new TableColumn<>("B");
		a.setCellValueFactory(c -> new SimpleStringProperty("x"));
		b.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()));
		table.getColumns().add(a);
		table.getColumns().add(b);
		// The stage is shown so the table gets a laid-out width. The scene is 620 wide, so the
		// expected total of 600 is 620 less 20.
		Stage stage = fx(() -> {
			Stage s = new Stage();
			s.setScene(new Scene(table, 620, 200));
			s.show();
			return s;
		});
		GuiUtils.autoFitTable(table);
		fx(() -> {
			stage.hide();
			return null;
		});
		assertEquals(600, a.getPrefWidth() + b.getPrefWidth(), 1e-6);
		// Column B holds the long texts while A shows a single x, so B must get more than twice
		// A's width.
		assertTrue(b.getPrefWidth() > 2 * a.getPrefWidth());
		assertEquals(a.getPrefWidth(), a.getMaxWidth());
		assertEquals(a.getPrefWidth(), a.getMinWidth());
	}

	/** expandTreeView expands every branch below the item; leaves stay as they are */
	@Test
	void expandTreeView() {
		// The branch sits below root, so its expansion shows that the call recurses. The leaf has
		// no children and keeps its default collapsed state.
		TreeItem<String> root = new TreeItem<>("root"), branch = new TreeItem<>("branch"), leaf = new TreeItem<>("leaf");
		branch.getChildren().add(leaf);
		root.getChildren().add(branch);
		GuiUtils.expandTreeView(root);
		assertTrue(root.isExpanded() && branch.isExpanded());
		assertFalse(leaf.isExpanded());
	}
}
