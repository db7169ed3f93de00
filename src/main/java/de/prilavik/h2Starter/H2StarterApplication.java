/*
 * Lets a user pick a project directory, checks that the H2 database file lies under
 * target/database inside it, opens a JDBC connection and hands it to an H2 web console on a free
 * port. The console opens in the browser while the main thread polls until it stops. Any failure
 * is shown in an error dialog and printed.
 */
package de.prilavik.h2Starter;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.h2.server.web.WebServer;
import org.h2.tools.Server;

public class H2StarterApplication {
	
	/**
	 * Stops H2 from silently creating a new, empty database when the path is wrong.
	 */
	private static final String H2_OPEN_ONLY_IF_DB_EXISTS = ";IFEXISTS=TRUE";

	private static final String H2_JDBC_URL = "jdbc:h2:";
	
	private static final String H2_DB_FILENAME = "monitoringDB";
	
	/**
	 * Default-Pfad für die H2-DB-Datei im jeweiligen Maven-Projekt
	 */
	private static final String H2_SUB_PATH = File.separator + "target" + File.separator + "database" + File.separator;

	/**
	 * Default-Suffix für die H2-DB-Datei
	 */
	private static final String H2_SUFFIX = ".mv.db";
	
    private static final String H2_DRIVER = "org.h2.Driver";

    private static final String H2_PASSWORD = "sasa";

    private static final String H2_USER = "sa";
	
	public static void main(String[] args) throws Throwable {
		
		try {
			runMe(args);
		} catch (Throwable th) {
			JOptionPane.showMessageDialog(null, th.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
			th.printStackTrace();
		}
		
	}

	private static void runMe(String[] args) throws Exception {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		int returnVal = chooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			String dbFilePath = checkDbPath(selectedFile);
			
			// For a selected directory /work/proj on Unix this gives
			// jdbc:h2:/work/proj/target/database/monitoringDB;IFEXISTS=TRUE.
			String jdbcUrl = H2_JDBC_URL + dbFilePath + H2_OPEN_ONLY_IF_DB_EXISTS;
			
			Class.forName(H2_DRIVER);
			Connection connection = DriverManager.getConnection(jdbcUrl, H2_USER, H2_PASSWORD);
			
			WebServer webServer = new WebServer();
			// Port 0 lets the operating system choose a free port.
			Server web = new Server(webServer, "-webPort", "0");
			web.start();
			// Lets the console's shutdown action stop the server, which ends the wait loop below.
			webServer.setShutdownHandler(web::stop);
			// Registers the already open connection and returns a URL that opens the console on
			// it.
			String url = webServer.addSession(connection);
			try {
				Server.openBrowser(url);
				while (!webServer.isStopped()) {
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
		} else {
			// Reached when the chooser is cancelled or closed; main shows this message.
			throw new IllegalArgumentException("Das Projekt-Basis-Verzeichnis muss angegeben werden!");
		}
	}

	private static String checkDbPath(File selectedFile) {
		if (!selectedFile.exists()) {
    		throw new IllegalArgumentException("Datei " + selectedFile.getAbsolutePath() + " nicht gefunden!");
    	}

    	String projectPath = selectedFile.getAbsolutePath();
    	// The JDBC URL takes the path without .mv.db, so the suffix is added only for the
    	// existence check.
    	String dbFilePath = projectPath + H2_SUB_PATH + H2_DB_FILENAME;
		File f = new File(dbFilePath + H2_SUFFIX);
		if (!f.exists()) {
			throw new IllegalStateException("Die H2-Datenbank " + f.getAbsolutePath() + " wurde nicht gefunden! "
					+ "Bitte nur den Projektpfad angeben!");
		}
		return dbFilePath;
	}

}
