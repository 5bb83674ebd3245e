/*
 * Measures table content with two hidden Text nodes, one styled as a column header and one as a
 * row cell, then fixes each column's width in one deferred pass on the FX thread. It also expands
 * tree items recursively. The metering nodes are static state shared by every autoFitTable call,
 * and autoFitTable returns without changes while the table has no skin.
 */
package com.ixnorel.fx.lib.controls;

import javafx.scene.control.skin.TableViewSkin;

import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.Control;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.text.Text;

public class GuiUtils {

	// Private LOGGER
	private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
	
	// Text
	private static Text sTextFontMeteringTableHeader = new Text();
	private static Text sTextFontMeteringTableCell;

	// Initialisation
	static {
		sTextFontMeteringTableHeader.setVisible(false);
		sTextFontMeteringTableHeader.getStyleClass().add("column-header");
		// Because measuring runs inside Platform.runLater, these shared nodes are used by one fit
		// at a time on the FX thread.
		sTextFontMeteringTableHeader.applyCss();
		
		sTextFontMeteringTableCell = new Text();
		sTextFontMeteringTableCell.setVisible(false);
		sTextFontMeteringTableCell.getStyleClass().add("table-row-cell");
		sTextFontMeteringTableCell.applyCss();
	}
	
	
	/**
	 * Auto adjust columns to fit table view
	 */
	@SuppressWarnings("rawtypes")
	public static void autoFitTable(final TableView tableView) {
		Platform.runLater(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// Keep old size
				double[] tableSizes = new double[tableView.getColumns().size()];
				
				// Get Table Skin
				TableViewSkin<?> tableSkin = (TableViewSkin<?>) tableView.getSkin();
				// A table that has not been skinned yet is left untouched; call again once it has
				// been shown.
				if (tableSkin == null) {
					return; // No skin available yet
				}
				
				// Iterate over columns
				double totalColumnSize = 0;
				for (int i = 0; i < tableView.getColumns().size(); i++) {
					TableColumn<?,?> col = (TableColumn<?, ?>) tableView.getColumns().get(i);
					
					// Initialise column size with its header width
					sTextFontMeteringTableHeader.setText(col.getText());
					// Every measured width gets a 10 px margin, so a header whose text measures 60
					// px starts the column at 70 px.
					double columnSize = 10 + sTextFontMeteringTableHeader.getLayoutBounds().getWidth();
					
					for (int j = 0; j < tableView.getItems().size(); j++) {
						Object data = col.getCellData(j);
						double cellSize = 0;
						if (data instanceof Control) {
							Control control = (Control) data;
							cellSize = control.getMinWidth();
							// A cell that holds a Control counts as its min width, but never less
							// than 100 px.
							if (cellSize < 100) {
								cellSize = 100;
							}
						} else {
							// Get cell size (empty cells measure as empty text)
							sTextFontMeteringTableCell.setText(data == null ? "" : data.toString());
							cellSize = 10 + sTextFontMeteringTableCell.getLayoutBounds().getWidth();
						}

						// Adjust colum based on cell size
						if (columnSize < cellSize)
							columnSize = cellSize;
					}
					
					// Save size for later adjustement
					tableSizes[i] = columnSize;
					totalColumnSize += columnSize;
				}
				
				// Check table size
				double tableSize = tableView.getWidth();

				// Adjust columns
				double adjust = 20;
				// Example: a 620 px table whose columns measure 400 px in total gives (620 - 20) /
				// 400 = 1.5, so each column grows by half. If the columns need more than 600 px,
				// the factor is clamped to 1 and the columns keep their measured widths.
				double resize = (tableSize - adjust) / totalColumnSize;
				if (resize < 1)
					resize = 1D;
				for (int i = 0; i < tableView.getColumns().size(); i++) {
					TableColumn<?, ?> col = (TableColumn<?, ?>) tableView.getColumns().get(i);
					double finalWidth = tableSizes[i] * resize;
					// Setting pref, min and max to the same value pins the width, so the column
					// cannot be resized afterwards.
					col.setPrefWidth(finalWidth);
					col.setMinWidth(finalWidth);
					col.setMaxWidth(finalWidth);
				}
			}
		});
	}

	
	/**
	 * Expand tree view node
	 */	
	public static void expandTreeView(TreeItem<?> item) {
		// Null and leaf items end the recursion, and every descendant that has children is
		// expanded depth-first.
		if (item != null && !item.isLeaf()) {
			item.setExpanded(true);
			for (TreeItem<?> child : item.getChildren()) {
				expandTreeView(child);
			}
		}
	}

}
