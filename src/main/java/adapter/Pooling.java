package adapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Database operations
 * 
 *
 */
public class Pooling extends Thread{
	/**
	 * Get a connection to the database
	 * 
	 * @return the connection
	 * 
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public static Connection getConnection() throws SQLException, ClassNotFoundException {
		// use mysql database
		Class.forName("com.mysql.jdbc.Driver");
		
		// load config info
		final String server = ConfigLoader.loadConfig("test.conf", "web server database");
		String url = "jdbc:mysql://" + server + "/fatworm_judger";
		String username = "root";
		String password = "PASSWORD_PLACEHOLDER";
		
		// connect to the database
		Connection con = DriverManager.getConnection(url, username, password);
		return con;
	}
	/**
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		// A failed connect is only printed, so con stays null and the ProcessQuery constructor
		// below fails on it.
		Connection con = null;
		try
		{
			con = getConnection();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		ProcessQuery pq = new ProcessQuery(con);
		// Polls forever, every 10 seconds; a failing round is printed and retried after the same
		// pause.
		while(true) {
			try{
				pq.queryTestsuits();
				pq.queryTests();
				System.out.println("---------------=========---------------");
				sleep(10000);
			}catch(Exception e){
				e.printStackTrace();
				try {
					sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
