package org.apache.hive.jdbc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Transforms a jdbc url in the old pattern (jdbc:hive://...) or in the new pattern (jdbc:hive2://...)
 * into the new pattern, merging in the params of the client configuration files.
 * the old pattern:jdbc:hive://<host>/<db>?hive.zookeeper.quorum=<zk.quorum>&hive.zookeeper.client.port=<zk.port>&...
 * the new pattern:jdbc:hive2://<zk.quorum>/<db>;serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=hiveserver2;...
 */
public class JdbcUrlFormatSwitch {

  private static final Log LOG = LogFactory.getLog(JdbcUrlFormatSwitch.class.getName());
  /**
   * Session-variable keys written into paramsMap to mark ZooKeeper service discovery; their values
   * come from ConfVars.SERVICEDISCOVERYMODE and ConfVars.ZOOKEEPERNAMESPACE.
   */
  public static final String SERVICEDISCOVERYMODE_KEY = "serviceDiscoveryMode";
  public static final String ZOOKEEPERNAMESPACE_KEY = "zooKeeperNamespace";
  /**
   * Old key name to new key name; shared by all instances and written only by initOldToNewKeys
   * during class initialization.
   */
  private static  Map<String,String> oldToNewKeysMap = new HashMap<String, String>();
  /**
   * Merged session variables; each put replaces an earlier value for the same key, which is how
   * precedence between files and URL is enforced.
   */
  private Map<String, String> paramsMap = null;
  private String srcJdbcUrl = "";
  private String srcDbUrl = "";//the database url without the parameter lists
  private String srcDbSessvarList = "";//the url before "?" or "#"(<dbUrl>;<sess_var_list>)
  /**
   * Prefix, host list and database without any parameters; switchURL starts the result from this
   * value.
   */
  private String dbUrl = "";
  private String  jdbcUrl = "";
  private String  confVarList = "";

  static {
    // Runs once before any instance can call getNewKey, so renaming is always available during
    // parsing.
    initOldToNewKeys();
  }

  public JdbcUrlFormatSwitch(String url) throws SQLException {
    // The prefix test uses the trimmed string, while null or empty input is rejected first so
    // later trim and split calls never see null.
    if (StringUtils.isEmpty(url) || !(url.trim().startsWith(ConfVars.URL_PREFIX_HIVESERVER1.getValue())
        || url.trim().startsWith(ConfVars.URL_PREFIX_HIVESERVER2.getValue())))
      throw new SQLException("bad url: " + url + ", url should start with 'jdbc:hive://' or 'jdbc:hive2://'");

    // Kept untrimmed; used only in the debug log of switchURL.
    this.srcJdbcUrl = url;
    initParse(url);
  }

  private void initParse(String url) throws SQLException {
    // A fresh map per parse, so nothing carries over from an earlier instance.
    paramsMap = new HashMap<String, String>();
    //set params from the default client conf file on the classpath
    setParamsFromDefaultClientConfigFile(ConfVars.HIVE_CLIENT_CONF_FILE.getValue());

    //parse the params from jdbc url and the custom client conf file
    if (url.trim().startsWith(ConfVars.URL_PREFIX_HIVESERVER1.getValue())) {
      //parse the jdbc url in the old pattern
      setParamsFromOldURL(url);
    } else {
      //parse the jdbc url in the new pattern
      setParamsFromNewURL(url);
    }

    // Set some default configs
    if (paramsMap.containsKey(ConfVars.HIVE_AUTH_PRINCIPAL_HIVESERVER2.getValue())) {
      // Applied after every file and URL source, so an explicit value always wins; e.g.
      // principal=hive/h@R with no auth yields auth=KERBEROS and sasl.qop=auth-conf.
      if (!paramsMap.containsKey(ConfVars.AUTH.getValue())) {
        paramsMap.put(ConfVars.AUTH.getValue(), "KERBEROS");
      }
      if (!paramsMap.containsKey(ConfVars.SASL_QOP.getValue())) {
        paramsMap.put(ConfVars.SASL_QOP.getValue(), "auth-conf");
      }
    }
  }

  private void setParamsFromOldURL(String url) throws SQLException {
    LOG.info("the old pattern connection url is deprecated, it is recommended to use the new pattern connection url,like " +
        "jdbc:hive2://<host1>:<port1>,<host2>:<port2>/dbName;sess_var_list?conf_list#var_list");
    // The part before "?" is prefix, host and database; the part after holds "&"-separated pairs.
    String[] urlParts = url.split("\\?");
    Map<String, String> tmpParamsMap = new HashMap<String, String>();
    if (urlParts.length > 1) {
      this.srcDbUrl = urlParts[0].trim();
      parseUrlParams(urlParts[1], "&", tmpParamsMap);
    } else {
      this.srcDbUrl = urlParts[0].trim();
    }

    // The custom file is read before the URL pairs are merged, so URL values override file values;
    // its key is then dropped so the path is not emitted as a session variable.
    if (tmpParamsMap.containsKey(ConfVars.USER_CONF_FILE_HIVESERVER1.getValue())) {
      setParamsFromCustomClientConfigFile(tmpParamsMap.get(ConfVars.USER_CONF_FILE_HIVESERVER1.getValue()));
      tmpParamsMap.remove(ConfVars.USER_CONF_FILE_HIVESERVER1.getValue());
    }

    //Link's params replace client configuration file.
    paramsMap.putAll(tmpParamsMap);

    //transform the new pattern
    int fromIndex = ConfVars.URL_PREFIX_HIVESERVER1.getValue().length();
    String hostPortDb = this.srcDbUrl.substring(fromIndex);
    int  dbFromIndexMinus1 = hostPortDb.indexOf("/");
    // Checked under the new name because parseUrlParams already renamed hive.zookeeper.quorum to
    // zk.quorum.
    if (paramsMap.containsKey(ConfVars.HIVE_ZOOKEEPER_QUORUM_HIVESERVER2.getValue())) {
      String db = "";
      if(dbFromIndexMinus1 >= 0){
        // The database is everything after the first "/"; without a "/" it stays empty and the
        // rebuilt URL ends in "/".
        db = hostPortDb.substring(dbFromIndexMinus1 + 1);
      }

      String zkQuorum = paramsMap.get(ConfVars.HIVE_ZOOKEEPER_QUORUM_HIVESERVER2.getValue());
      String zkPort = paramsMap.get(ConfVars.HIVE_ZOOKEEPER_CLIENT_PORT_HIVESERVER2.getValue());
      // A missing key returns null, which isEmpty also treats as empty, so a quorum without a port
      // throws here.
      if (StringUtils.isEmpty(zkQuorum) || StringUtils.isEmpty(zkPort)) {
        throw new SQLException(" is transforming jdbc url from the old pattern to dynamic pattern," +
            "but the src jdbc url's zk.quorum or zk.port is empty.");
      }
      // Removed so they are not emitted as session variables; the discovery pair below replaces
      // them.
      paramsMap.remove(ConfVars.HIVE_ZOOKEEPER_QUORUM_HIVESERVER2.getValue());
      paramsMap.remove(ConfVars.HIVE_ZOOKEEPER_CLIENT_PORT_HIVESERVER2.getValue());
      paramsMap.put(SERVICEDISCOVERYMODE_KEY, ConfVars.SERVICEDISCOVERYMODE.getValue());
      paramsMap.put(ZOOKEEPERNAMESPACE_KEY, ConfVars.ZOOKEEPERNAMESPACE.getValue());
      String[] zkAddrs = zkQuorum.split(",");
      StringBuilder dbAddrSB = new StringBuilder();
      for (String zkAddr : zkAddrs) {
        dbAddrSB.append(",").append(zkAddr).append(":").append(zkPort);
      }
      dbAddrSB.append("/").append(db);
      this.dbUrl = ConfVars.URL_PREFIX_HIVESERVER2.getValue() + dbAddrSB.toString().substring(1);
    } else {
      this.dbUrl = ConfVars.URL_PREFIX_HIVESERVER2.getValue() + hostPortDb;
    }
  }

  private void setParamsFromNewURL(String url) throws SQLException {
    // Expected layout is <dbUrl>;<sess_var_list>?<conf_list>, with "#" accepted in place of "?"
    // below.
    String[] urlParts = url.trim().split("\\?");
    //jdbc url include conf_list after "?"
    if (urlParts.length > 1) {
      this.srcDbSessvarList = urlParts[0];
      this.confVarList = urlParts[1];
    } else {
      //jdbc url doesn't include conf_list.we should further process below.
      this.srcDbSessvarList = urlParts[0];
      // "#" is looked for only when no "?" exists, so with both present the "#" part stays inside
      // confVarList.
      int confVarIdx = srcDbSessvarList.indexOf("#");
      //jdbc url include conf_list after "#"
      if (confVarIdx >= 0) {
        this.confVarList = srcDbSessvarList.substring(confVarIdx + 1);
        this.srcDbSessvarList = srcDbSessvarList.substring(0, confVarIdx);
      }
    }

    //get sess_var_list
    String sessVarList = "";
    // Everything before the first ";" is the database URL, the rest the session-variable list.
    int endIdx = srcDbSessvarList.indexOf(";");
    if (endIdx > 0) {
      this.srcDbUrl = srcDbSessvarList.substring(0, endIdx);
      sessVarList = srcDbSessvarList.substring(endIdx + 1);
    }else if(endIdx == 0){
      sessVarList = srcDbSessvarList.substring(endIdx + 1);
    } else {//可能只有一个host或者没有参数
      this.srcDbUrl = srcDbSessvarList;
    }

    Map<String, String> tmpParamsMap = new HashMap<String, String>();
    if (!StringUtils.isEmpty(sessVarList)) {
      parseUrlParams(sessVarList, ";", tmpParamsMap);
    }
    Map<String, String> tmpConfVarMap = new HashMap<String, String>();
    if (!StringUtils.isEmpty(confVarList)) {
      // Parsed into a scratch map only to find a custom file; the conf list text itself is passed
      // through unchanged by switchURL.
      parseUrlParams(confVarList, "#", tmpConfVarMap);
    }

    // The conf-list file is loaded first and the session-variable file second, so the latter's
    // keys win; the session variables then override both through putAll.
    if (tmpConfVarMap.containsKey(ConfVars.USER_CONF_FILE_HIVESERVER1.getValue())) {
      setParamsFromCustomClientConfigFile(tmpConfVarMap.get(ConfVars.USER_CONF_FILE_HIVESERVER1.getValue()));
    }
    if (tmpParamsMap.containsKey(ConfVars.USER_CONF_FILE_HIVESERVER1.getValue())) {
      setParamsFromCustomClientConfigFile(tmpParamsMap.get(ConfVars.USER_CONF_FILE_HIVESERVER1.getValue()));
      tmpParamsMap.remove(ConfVars.USER_CONF_FILE_HIVESERVER1.getValue());
    }

    paramsMap.putAll(tmpParamsMap);

    // Already in discovery mode: the URL is kept as written, the namespace defaults to
    // hiveserver2, and quorum and port are dropped so they are not emitted.
    if (ConfVars.SERVICEDISCOVERYMODE.getValue().equals(paramsMap.get(SERVICEDISCOVERYMODE_KEY))) {
      if (StringUtils.isEmpty(paramsMap.get(ZOOKEEPERNAMESPACE_KEY))) {
        paramsMap.put(ZOOKEEPERNAMESPACE_KEY, ConfVars.ZOOKEEPERNAMESPACE.getValue());
      }
      paramsMap.remove(ConfVars.HIVE_ZOOKEEPER_QUORUM_HIVESERVER2.getValue());
      paramsMap.remove(ConfVars.HIVE_ZOOKEEPER_CLIENT_PORT_HIVESERVER2.getValue());
      this.dbUrl = this.srcDbUrl;
    } else if (paramsMap.containsKey(ConfVars.HIVE_ZOOKEEPER_QUORUM_HIVESERVER2.getValue())) {
      LOG.info("you are using the old zk ha mode for connection url, you'd better use the dynamic mode");
      String zkQuorum = paramsMap.get(ConfVars.HIVE_ZOOKEEPER_QUORUM_HIVESERVER2.getValue());
      String zkPort = paramsMap.get(ConfVars.HIVE_ZOOKEEPER_CLIENT_PORT_HIVESERVER2.getValue());
      int fromIndex = ConfVars.URL_PREFIX_HIVESERVER2.getValue().length();
      // srcDbUrl excludes the ";" part, so the database taken from it carries no session
      // variables.
      String hostPortDb = this.srcDbUrl.substring(fromIndex);
      int dbFromIndexMinus1 = hostPortDb.indexOf("/");
      String db = "";
      if (dbFromIndexMinus1 >= 0) {
        db = hostPortDb.substring(dbFromIndexMinus1 + 1);
      }

      if (StringUtils.isEmpty(zkQuorum) || StringUtils.isEmpty(zkPort)) {
        throw new SQLException(" is transforming jdbc url from the old pattern to dynamic pattern," +
            "but the src jdbc url's zk.quorum or zk.port is empty.");
      }

      paramsMap.remove(ConfVars.HIVE_ZOOKEEPER_QUORUM_HIVESERVER2.getValue());
      paramsMap.remove(ConfVars.HIVE_ZOOKEEPER_CLIENT_PORT_HIVESERVER2.getValue());
      paramsMap.put(SERVICEDISCOVERYMODE_KEY, ConfVars.SERVICEDISCOVERYMODE.getValue());
      paramsMap.put(ZOOKEEPERNAMESPACE_KEY, ConfVars.ZOOKEEPERNAMESPACE.getValue());
      String[] zkAddrs = zkQuorum.split(",");
      StringBuilder dbAddrSB = new StringBuilder();
      for (String zkAddr : zkAddrs) {
        dbAddrSB.append(",").append(zkAddr).append(":").append(zkPort);
      }
      dbAddrSB.append("/").append(db);
      this.dbUrl = ConfVars.URL_PREFIX_HIVESERVER2.getValue() + dbAddrSB.toString().substring(1);
    } else {
      // No discovery mode and no quorum: the database URL passes through unchanged.
      this.dbUrl = this.srcDbUrl;
    }
  }

  /**
   * Splits on splitChar, then each piece on "="; pieces without "=" are logged and skipped, keys
   * and values are trimmed and keys renamed, and a repeated key keeps its last value. Returns
   * false only when the split yields no elements, e.g. ";;".
   */
  private boolean parseUrlParams(String urlParams, String splitChar, Map<String, String> paramMap) {
    String[] configs = urlParams.split(splitChar);
    if (0 == configs.length) {
      LOG.warn("no available hash fields in the url :" + urlParams);
      return false;
    }

    String key = null;
    String value = null;
    String[] keyValue = null;

    for (String config : configs) {
      keyValue = config.split("=");
      if (2 > keyValue.length) {
        LOG.warn("illegal key-value pair: " + config);
        continue;
      } else {
        key = keyValue[0].trim();
        value = keyValue[1].trim();
        paramMap.put(getNewKey(key), value);
      }
    }

    return true;
  }

  /**
   * Reads a classpath resource; if absent, returns false and changes nothing. Properties.load
   * finishes before any put, so a load failure also leaves paramsMap untouched. Keys are trimmed
   * and renamed; values are stored as loaded.
   */
  private boolean setParamsFromDefaultClientConfigFile(String configFile) {
    InputStream inputStream = null;
    try {
      inputStream = this.getClass().getClassLoader().getResourceAsStream(configFile);
      if (null == inputStream) {
        return false;
      }
      Properties urlParams = new Properties();
      urlParams.load(inputStream);

      Enumeration<?> propertyNames = urlParams.propertyNames();
      while (propertyNames.hasMoreElements()) {
        String key = propertyNames.nextElement().toString().trim();
        paramsMap.put(getNewKey(key), urlParams.getProperty(key));
      }

    } catch (IOException e) {
      LOG.error("failed to load configurations .", e);
      return false;
    } finally {
      // Runs on every path, including the early return and the exception, so the stream is always
      // closed when it was opened.
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException e) {
        LOG.error("failed to close stream while load configurations.", e);
      }
    }
    return true;

  }

  /**
   * Reads a filesystem path; a missing file raises FileNotFoundException, an IOException, which is
   * logged and returns false while parsing continues. Unlike the classpath file, keys are not
   * trimmed before renaming.
   */
  private boolean setParamsFromCustomClientConfigFile(String configFile) {
    InputStream inputStream = null;
    try {
      inputStream = new FileInputStream(configFile);
      Properties urlParams = new Properties();
      urlParams.load(inputStream);

      Enumeration<?> propertyNames = urlParams.propertyNames();
      while (propertyNames.hasMoreElements()) {
        String key = propertyNames.nextElement().toString();
        paramsMap.put(getNewKey(key), urlParams.getProperty(key));
      }

    } catch (IOException e) {
      LOG.error("failed to load configurations .", e);
      return false;
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException e) {
        LOG.error("failed to close stream while load configurations.", e);
      }
    }
    return true;
  }

  public String switchURL() {
    LOG.debug("the original jdbc URL is:" + this.srcJdbcUrl);

    StringBuilder jdbcUrlSB = new StringBuilder(dbUrl);
    for (Map.Entry<String, String> param : paramsMap.entrySet()) {
      jdbcUrlSB.append(";").append(param.getKey()).append("=").append(param.getValue());
    }
    if (!StringUtils.isEmpty(this.confVarList)) {
      jdbcUrlSB.append("?").append(this.confVarList);
    }

    this.jdbcUrl = jdbcUrlSB.toString();
    LOG.debug("after be transformed,the jdbc URL is:" + this.jdbcUrl);
    return jdbcUrl;
  }

  /**
   * Keys without a mapping pass through, e.g. hive.server.principal becomes principal while
   * sasl.qop stays sasl.qop.
   */
  private String getNewKey(String oldKey) {
    String newKey = oldToNewKeysMap.get(oldKey);
    if (StringUtils.isEmpty(newKey)) {
      return oldKey;
    } else {
      return newKey;
    }
  }


  /**
   * Pairs each old key with its new name; anything not listed here is never renamed.
   */
  private static void initOldToNewKeys(){
    oldToNewKeysMap.put(ConfVars.HIVE_ZOOKEEPER_QUORUM_HIVESERVER1.getValue(), ConfVars.HIVE_ZOOKEEPER_QUORUM_HIVESERVER2.getValue());
    oldToNewKeysMap.put(ConfVars.HIVE_ZOOKEEPER_CLIENT_PORT_HIVESERVER1.getValue(),ConfVars.HIVE_ZOOKEEPER_CLIENT_PORT_HIVESERVER2.getValue());
    oldToNewKeysMap.put(ConfVars.HIVE_AUTH_PRINCIPAL_HIVESERVER1.getValue(), ConfVars.HIVE_AUTH_PRINCIPAL_HIVESERVER2.getValue());
    oldToNewKeysMap.put(ConfVars.ZOOKEEPER_AUTH_PRINCIPAL_HIVESERVER1.getValue(), ConfVars.ZOOKEEPER_AUTH_PRINCIPAL_HIVESERVER2.getValue());
    oldToNewKeysMap.put(ConfVars.USER_CLIENT_PRINCIPAL_HIVESERVER1.getValue(), ConfVars.USER_CLIENT_PRINCIPAL_HIVESERVER2.getValue());
    oldToNewKeysMap.put(ConfVars.USER_CLIENT_KEYTAB_HIVESERVER1.getValue(), ConfVars.USER_CLIENT_KEYTAB_HIVESERVER2.getValue());
    oldToNewKeysMap.put(ConfVars.USER_CONF_FILE_HIVESERVER1.getValue(), ConfVars.USER_CONF_FILE_HIVESERVER2.getValue());
    oldToNewKeysMap.put(ConfVars.HIVE_USER_AUTOLOGIN_HIVESERVER1.getValue(), ConfVars.HIVE_USER_AUTOLOGIN_HIVESERVER2.getValue());
    oldToNewKeysMap.put(ConfVars.KRB5_FILE_PATH_HIVESERVER1.getValue(), ConfVars.KRB5_FILE_PATH_HIVESERVER2.getValue());
  }

  /**
   * URL prefixes, old and new key names in pairs, the classpath file name and default values, each
   * read through getValue.
   */
  public enum ConfVars {
    URL_PREFIX_HIVESERVER1("jdbc:hive://"),
    URL_PREFIX_HIVESERVER2("jdbc:hive2://"),
    HIVE_ZOOKEEPER_QUORUM_HIVESERVER1("hive.zookeeper.quorum"),
    HIVE_ZOOKEEPER_QUORUM_HIVESERVER2("zk.quorum"),
    HIVE_ZOOKEEPER_CLIENT_PORT_HIVESERVER1("hive.zookeeper.client.port"),
    HIVE_ZOOKEEPER_CLIENT_PORT_HIVESERVER2("zk.port"),
    HIVE_AUTH_PRINCIPAL_HIVESERVER1("hive.server.principal"),
    HIVE_AUTH_PRINCIPAL_HIVESERVER2("principal"),
    ZOOKEEPER_AUTH_PRINCIPAL_HIVESERVER1("zookeeper.server.principal"),
    ZOOKEEPER_AUTH_PRINCIPAL_HIVESERVER2("zk.principal"),
    HIVE_ZOOKEEPER_SESSION_TIMEOUT_HIVESERVER1("hive.zookeeper.session.timeout"),
    ZOOKEEPER_SESSION_TIMEOUT_HIVESERVER2("zk.timeout"),
    USER_CLIENT_PRINCIPAL_HIVESERVER1("username.client.kerberos.principal"),
    USER_CLIENT_PRINCIPAL_HIVESERVER2("user.principal"),
    USER_CLIENT_KEYTAB_HIVESERVER1("username.client.keytab.file"),
    USER_CLIENT_KEYTAB_HIVESERVER2("user.keytab"),
    USER_CONF_FILE_HIVESERVER1("user.client.conf.file"),
    USER_CONF_FILE_HIVESERVER2(""),
    HIVE_USER_AUTOLOGIN_HIVESERVER1("hive.user.autologin"),
    HIVE_USER_AUTOLOGIN_HIVESERVER2(""),
    KRB5_FILE_PATH_HIVESERVER1("krb5.file.path"),
    KRB5_FILE_PATH_HIVESERVER2("krb5.file.path"),
    SASL_QOP("sasl.qop"),
    AUTH("auth"),
    /**
     * Classpath resource read first by initParse, so every other source can override its entries.
     */
    HIVE_CLIENT_CONF_FILE("hive-client.conf"),


    DEFAULT_HOST("ha-cluster"),
    DEFAULT_DB("default"),
    HIVESERVER2_DEFAULT_PORT("21066"),
    SERVICEDISCOVERYMODE("zooKeeper"),
    ZOOKEEPERNAMESPACE("hiveserver2");


    public String value;

    private ConfVars(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }
}
