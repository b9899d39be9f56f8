package org.apache.hive.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JdbcUrlFormatSwitchTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Switches the url and splits the result: the host/db part under "", the conf list under "?",
   * and each ";key=value" pair under its key, since the pairs come out in HashMap order.
   */
  private static Map<String, String> switchURL(String url) throws SQLException {
    String[] urlConf = new JdbcUrlFormatSwitch(url).switchURL().split("\\?", 2);
    Map<String, String> parts = new HashMap<String, String>();
    if (urlConf.length > 1) {
      parts.put("?", urlConf[1]);
    }
    String[] fields = urlConf[0].split(";");
    parts.put("", fields[0]);
    for (int i = 1; i < fields.length; i++) {
      // Limit 2 keeps '=' signs inside a value; every field after the first must hold an '=', or
      // keyValue[1] is out of bounds.
      String[] keyValue = fields[i].split("=", 2);
      parts.put(keyValue[0], keyValue[1]);
    }
    return parts;
  }

  /** Returns the message of the SQLException that refuses the url. */
  private static String assertRefused(String url) {
    try {
      new JdbcUrlFormatSwitch(url);
    } catch (SQLException e) {
      return e.getMessage();
    }
    // Reached only when the constructor accepted the url; the return after it only satisfies the
    // compiler, since fail throws.
    fail("accepted " + url);
    return null;
  }

  /** Asserts a service-discovery url: the given host/db part, the discovery keys set, the zk keys gone. */
  private static void assertDiscoveryUrl(String hostDb, Map<String, String> parts) {
    assertEquals(hostDb, parts.get(""));
    assertEquals("zooKeeper", parts.get("serviceDiscoveryMode"));
    assertEquals("hiveserver2", parts.get("zooKeeperNamespace"));
    assertFalse(parts.containsKey("zk.quorum") || parts.containsKey("zk.port"));
  }

  @Test
  public void refusesNullEmptyAndUnprefixedUrls() {
    for (String url : new String[] {null, "", "jdbc:mysql://h:1/db"}) {
      assertTrue(assertRefused(url).startsWith("bad url"));
    }
  }

  @Test
  public void oldPatternRenamesKeys() throws SQLException {
    Map<String, String> parts = switchURL(
        "jdbc:hive://h:10000/db?username.client.keytab.file=/u.keytab&hive.user.autologin=true&a=1");
    assertEquals("jdbc:hive2://h:10000/db", parts.get(""));
    assertEquals("/u.keytab", parts.get("user.keytab"));
    assertEquals("true", parts.get("hive.user.autologin"));
    assertEquals("1", parts.get("a"));
    assertFalse(parts.containsKey("username.client.keytab.file"));
  }

  @Test
  public void oldPatternZooKeeperQuorumBecomesDiscoveryUrl() throws SQLException {
    Map<String, String> parts = switchURL(
        "jdbc:hive://h:1/db?hive.zookeeper.quorum=z1,z2&hive.zookeeper.client.port=2181");
    // Each quorum host gets the client port, so z1,z2 with 2181 gives z1:2181,z2:2181, and the old
    // host h:1 is dropped.
    assertDiscoveryUrl("jdbc:hive2://z1:2181,z2:2181/db", parts);

    parts = switchURL("jdbc:hive://h:1?hive.zookeeper.quorum=z1&hive.zookeeper.client.port=2181");
    // Without a database, the host part still ends in '/'.
    assertEquals("jdbc:hive2://z1:2181/", parts.get(""));
  }

  @Test
  public void zooKeeperQuorumWithoutPortIsRefused() {
    assertRefused("jdbc:hive://h:1/db?hive.zookeeper.quorum=z1");
    assertRefused("jdbc:hive2://h:1/db;zk.quorum=z1");
  }

  @Test
  public void newPatternDiscoveryModeKeepsHostList() throws SQLException {
    Map<String, String> parts = switchURL(
        "jdbc:hive2://z1:2181,z2:2181/db;serviceDiscoveryMode=zooKeeper;zk.quorum=x;zk.port=1");
    // With discovery mode already set, the host list stays as given and the zk.quorum/zk.port
    // pairs are dropped rather than used.
    assertDiscoveryUrl("jdbc:hive2://z1:2181,z2:2181/db", parts);

    parts = switchURL("jdbc:hive2://z1:2181/db;serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=ns");
    // An explicit namespace wins over the hiveserver2 default.
    assertEquals("ns", parts.get("zooKeeperNamespace"));
  }

  @Test
  public void newPatternZooKeeperQuorumIsRewrittenEvenWithSurroundingWhitespace() throws SQLException {
    // Surrounding spaces are trimmed before the prefix check, so the quorum a,b with port 2 still
    // replaces h:1.
    Map<String, String> parts = switchURL("  jdbc:hive2://h:1/db;zk.quorum=a,b;zk.port=2 ");
    assertDiscoveryUrl("jdbc:hive2://a:2,b:2/db", parts);

    parts = switchURL("jdbc:hive2://h:1;zk.quorum=a;zk.port=2");
    assertEquals("jdbc:hive2://a:2/", parts.get(""));
  }

  @Test
  public void newPatternConfListComesOutAfterQuestionMark() throws SQLException {
    // A '#' conf separator comes out as '?' too.
    for (String url : new String[] {"jdbc:hive2://h:1/db;s=1?hive.c=2", "jdbc:hive2://h:1/db;s=1#hive.c=2"}) {
      Map<String, String> parts = switchURL(url);
      assertEquals("jdbc:hive2://h:1/db", parts.get(""));
      assertEquals("1", parts.get("s"));
      assertEquals("hive.c=2", parts.get("?"));
    }
  }

  @Test
  public void clientConfFilesAreMergedUnderTheUrlParams() throws Exception {
    File custom = tmp.newFile("custom.conf");
    FileOutputStream out = new FileOutputStream(custom);
    out.write("username.client.keytab.file=/custom.keytab\nlevel=custom\n".getBytes("UTF-8"));
    out.close();
    String file = "user.client.conf.file=" + custom.getPath();

    // With no conf file given, the test expects values from a default client conf.
    Map<String, String> parts = switchURL("jdbc:hive2://h:1/db");
    assertEquals("/default.keytab", parts.get("user.keytab"));
    assertEquals("default", parts.get("level"));

    // Url parameters override the file (level=url), the file's old keytab key is renamed, and the
    // conf-file key itself is consumed.
    parts = switchURL("jdbc:hive://h:1/db?" + file + "&level=url");
    assertEquals("/custom.keytab", parts.get("user.keytab"));
    assertEquals("url", parts.get("level"));
    assertFalse(parts.containsKey("user.client.conf.file"));

    parts = switchURL("jdbc:hive2://h:1/db;" + file);
    assertEquals("custom", parts.get("level"));
    assertFalse(parts.containsKey("user.client.conf.file"));

    // Given in the conf list, the file is still read, but its key stays there verbatim.
    parts = switchURL("jdbc:hive2://h:1/db?" + file);
    assertEquals("custom", parts.get("level"));
    assertEquals(file, parts.get("?"));
  }

  @Test
  public void missingCustomConfFileStillSwitches() throws SQLException {
    // A missing file is not an error; the defaults still apply.
    Map<String, String> parts = switchURL("jdbc:hive2://h:1/db;user.client.conf.file=/no/such.conf;a=1");
    assertEquals("jdbc:hive2://h:1/db", parts.get(""));
    assertEquals("/default.keytab", parts.get("user.keytab"));
    assertEquals("1", parts.get("a"));
  }

  @Test
  public void principalSetsKerberosDefaultsUnlessGiven() throws SQLException {
    // hive.server.principal becomes principal and adds KERBEROS auth with auth-conf qop.
    Map<String, String> parts = switchURL("jdbc:hive://h:1/db?hive.server.principal=hive/h@R");
    assertEquals("hive/h@R", parts.get("principal"));
    assertEquals("KERBEROS", parts.get("auth"));
    assertEquals("auth-conf", parts.get("sasl.qop"));

    // A given auth is kept, while sasl.qop is still defaulted.
    parts = switchURL("jdbc:hive2://h:1/db;principal=p;auth=noSasl");
    assertEquals("noSasl", parts.get("auth"));
    assertEquals("auth-conf", parts.get("sasl.qop"));

    parts = switchURL("jdbc:hive2://h:1/db");
    // Without a principal, neither default is added.
    assertFalse(parts.containsKey("auth") || parts.containsKey("sasl.qop"));
  }
}
