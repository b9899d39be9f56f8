/*
 * Rewrites each command-line url with JdbcUrlFormatSwitch and prints the switched url, or the
 * SQLException message when the url is refused.
 */
import java.sql.SQLException;

import org.apache.hive.jdbc.JdbcUrlFormatSwitch;

/*
 * Example caller: prints each url given as an argument in the new pattern, or why it was refused.
 */
public class SwitchUrl {

  public static void main(String[] args) {
    for (String url : args) {
      try {
        System.out.println(new JdbcUrlFormatSwitch(url).switchURL());
      } catch (SQLException e) {
        System.out.println(e.getMessage());
      }
    }
  }
}
