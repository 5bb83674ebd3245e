package com.ixnorel.dcw20;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.lib.common.IxnorelTypes.Device;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import java.awt.*;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.swing.*;

/**
 * Test rig: a socat pty pair /dev/ttyUSBn with the DCW20 stand-in on its peer end, and helpers
 * that find Swing components and answer the next dialogs from a helper thread.
 */
public class Dcw20Rig implements AutoCloseable {
	public final String port;
	private final List<Process> mProcesses = new ArrayList<>();
	private static final Set<Window> sAnswered = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	static {
		// JavaFX (PnlFields' activity dots) must outlive the windows the tests dispose.
		javafx.application.Platform.setImplicitExit(false);
	}

	public Dcw20Rig(int n) throws Exception {
		port = "/dev/ttyUSB" + n;
		File peer = new File("/tmp/ttyUSB" + n + "-peer");
		peer.delete();
		start("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + peer);
		waitFor(peer::exists, "socat");
		Process device = start("python3", "stubs/dcw20_device.py", peer.getPath());
		assertTrue(new BufferedReader(new InputStreamReader(device.getInputStream())).readLine().contains("stand-in"));
	}

	private Process start(String... cmd) throws IOException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		mProcesses.add(p);
		return p;
	}

	@Override
	public void close() throws InterruptedException {
		for (Process p : mProcesses) {
			p.destroy();
			p.waitFor();
		}
	}

	public interface Action { void run() throws Exception; }

	/** Runs a on the Swing thread and waits for it. */
	public static void edt(Action a) throws Exception {
		Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(() -> { try { a.run(); } catch (Exception e) { thrown[0] = e; } });
		if (thrown[0] != null) throw thrown[0];
	}

	/** Polls every 20 ms for at most 15 s. */
	public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		for (long end = System.nanoTime() + 15_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.nanoTime() > end) fail("timed out waiting for " + what);
	}

	public static <T> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) found.addAll(all(k, type));
		return found;
	}

	/** The first component of the type whose (button or label) text is text, or any when text is null. */
	public static <T> T find(Component c, Class<T> type, String text) {
		for (T k : all(c, type))
			if (text == null || text.equals(k instanceof AbstractButton ? ((AbstractButton) k).getText()
					: k instanceof JLabel ? ((JLabel) k).getText() : null)) return k;
		return null;
	}

	/** The component in column x of a field's row (PnlFields: 1 value or limits, 2 value, 3 Reset, 4 Read, 5 Write). */
	public static Component cell(Container root, String field, int x) {
		JLabel name = find(root, JLabel.class, field);
		Container row = name.getParent();
		GridBagLayout layout = (GridBagLayout) row.getLayout();
		int y = layout.getConstraints(name).gridy;
		for (Component k : row.getComponents()) {
			GridBagConstraints c = layout.getConstraints(k);
			if (c.gridx == x && c.gridy == y) return k;
		}
		return null;
	}

	public static JFrame frame(String title) throws InterruptedException {
		JFrame[] f = new JFrame[1];
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JFrame
				&& title.equals((f[0] = (JFrame) w).getTitle())), title);
		return f[0];
	}

	public static ModbusField field(String name) {
		return Device.DCW20.getTableLoader().getFields().stream().filter(f -> f.getName().equals(name)).findFirst().get();
	}

	/** Reads a field from the device and returns its value as text. */
	public static String read(ModbusCtrl ctrl, String name) {
		try {
			ctrl.readField(field(name));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return field(name).getUserValueAsString();
	}

	/**
	 * Answers the next dialogs in turn from a helper thread: a String clicks that button, a File is
	 * chosen in a file chooser. Completes with each dialog's title and message, one per line.
	 */
	public static CompletableFuture<String> answer(Object... steps) {
		CompletableFuture<String> said = new CompletableFuture<>();
		Thread t = new Thread(() -> {
			StringBuilder text = new StringBuilder();
			long end = System.nanoTime() + 15_000_000_000L;
			for (int i = 0; i < steps.length && !said.isDone(); ) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && sAnswered.add(w)) {
						JDialog d = (JDialog) w;
						JOptionPane pane = find(d, JOptionPane.class, null);
						text.append(d.getTitle()).append(": ").append(pane == null ? "" : pane.getMessage()).append('\n');
						Object step = steps[i++];
						// After the dialog's own COMPONENT_SHOWN event, which resets a JOptionPane's value
						try { Thread.sleep(100); } catch (InterruptedException e) { return; }
						SwingUtilities.invokeLater(() -> {
							if (step instanceof File) {
								JFileChooser c = find(d, JFileChooser.class, null);
								c.setSelectedFile((File) step);
								c.approveSelection();
							}
							else find(d, JButton.class, (String) step).doClick();
						});
						break;
					}
				}
				if (System.nanoTime() > end) said.completeExceptionally(new TimeoutException("no dialog: " + text));
				try { Thread.sleep(20); } catch (InterruptedException e) { return; }
			}
			said.complete(text.toString());
		});
		t.setDaemon(true);
		t.start();
		return said;
	}

	/** Clicks the button on the Swing thread and answers the dialogs that follow. */
	public static String press(AbstractButton button, Object... steps) throws Exception {
		CompletableFuture<String> said = answer(steps);
		SwingUtilities.invokeLater(button::doClick);
		String text = said.get(20, TimeUnit.SECONDS);
		edt(() -> {}); // the click's action has ended
		return text;
	}
}
