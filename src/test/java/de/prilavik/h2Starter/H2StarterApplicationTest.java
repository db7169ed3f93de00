/*
 * Tests run the starter's main method on a daemon thread and operate its Swing dialogs from the
 * test thread. finde polls the open dialogs for a file chooser or option pane, waehle picks a
 * directory in it, and schliesse checks the error message and confirms it. The h2.browser property
 * makes H2 call browse instead of opening a browser, so the console URL arrives in URLS.
 */
package de.prilavik.h2Starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class H2StarterApplicationTest {

	/**
	 * Capacity one: a second URL added before the first is polled makes add throw
	 * IllegalStateException.
	 */
	private static final BlockingQueue<String> URLS = new ArrayBlockingQueue<>(1);

	/**
	 * Wird von H2 statt eines Browsers mit der URL der Konsole aufgerufen (h2.browser=call:...)
	 */
	public static void browse(String url) {
		URLS.add(url);
	}

	@Test
	public void oeffnetKonsoleMitDerDatenbankDesProjekts() throws Exception {
		File projekt = Files.createTempDirectory("projekt").toFile();
		// Creates the database at target/database/monitoringDB under the temporary project, the
		// path the starter looks for, with table MESSWERT to find later.
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + projekt + "/target/database/monitoringDB", "sa", "sasa")) {
			c.createStatement().execute("CREATE TABLE MESSWERT(ID INT)");
		}
		System.setProperty("h2.browser", "call:" + H2StarterApplicationTest.class.getName() + ".browse");
		Thread programm = starte();
		waehle(projekt);
		// Yields null if no URL arrives within 30 seconds, and the following replace then throws
		// NullPointerException.
		String url = URLS.poll(30, TimeUnit.SECONDS);
		try (InputStream in = new URL(url.replace("frame.jsp", "tables.do")).openStream()) {
			assertTrue(new String(in.readAllBytes()).contains("MESSWERT"));
		}
		try {
			// Logging out ends the console, so main can return and the thread can finish.
			new URL(url.replace("frame.jsp", "logout.do")).openStream();
		} catch (ConnectException e) {
			// die Konsole endet vor der Antwort
		}
		programm.join(10000);
		assertFalse(programm.isAlive());
	}

	@Test
	public void meldetFalschesVerzeichnisUndAbbruch() throws Exception {
		File leer = Files.createTempDirectory("leer").toFile();
		Thread programm = starte();
		waehle(leer);
		schliesse("Die H2-Datenbank " + new File(leer, "target/database/monitoringDB.mv.db").getAbsolutePath()
				+ " wurde nicht gefunden! Bitte nur den Projektpfad angeben!", programm);
		programm = starte();
		// Cancelling instead of choosing leads to the message about the missing project directory.
		SwingUtilities.invokeAndWait(finde(JFileChooser.class)::cancelSelection);
		schliesse("Das Projekt-Basis-Verzeichnis muss angegeben werden!", programm);
	}

	private static Thread starte() {
		Thread programm = new Thread(() -> {
			try {
				H2StarterApplication.main(new String[0]);
			} catch (Throwable th) {
				throw new RuntimeException(th);
			}
		});
		// Daemon, so a main that never returns does not keep the JVM running.
		programm.setDaemon(true);
		programm.start();
		return programm;
	}

	private static void waehle(File verzeichnis) throws Exception {
		JFileChooser chooser = finde(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(verzeichnis);
			chooser.approveSelection();
		});
	}

	private static void schliesse(String meldung, Thread programm) throws Exception {
		JOptionPane dialog = finde(JOptionPane.class);
		assertEquals(meldung, dialog.getMessage());
		assertEquals("Fehler", ((JDialog) SwingUtilities.getWindowAncestor(dialog)).getTitle());
		// Setting the value closes the modal dialog and lets main go on.
		SwingUtilities.invokeAndWait(() -> dialog.setValue(JOptionPane.OK_OPTION));
		programm.join(10000);
		assertFalse(programm.isAlive());
	}

	private static <T> T finde(Class<T> typ) throws InterruptedException {
		// 300 tries at 100 ms each wait about 30 seconds; only the first component of each showing
		// dialog's content pane is checked.
		for (int i = 0; i < 300; i++) {
			for (Window fenster : Window.getWindows()) {
				if (fenster.isShowing() && fenster instanceof JDialog dialog
						&& typ.isInstance(dialog.getContentPane().getComponent(0))) {
					return typ.cast(dialog.getContentPane().getComponent(0));
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError(typ.getSimpleName() + " wird nicht angezeigt");
	}
}
