/*
 * Loads the message-frame configuration once when the class is initialized and holds it in static
 * state, along with one MsgfCluster per configured cluster and one destination rule per
 * destination. The configuration comes from a local XML file or, when the system property
 * msgframe.config.type is "amber", from a remote configuration stream. reloadConfig parses a new
 * stream and rebuilds the maps, which MsgfDestinationProducer reads through getCluster and
 * getStrategy.
 */
package com.ai.aif.msgframe.core;

import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.msgframe.common.amber.AmberUtil;
import com.ai.aif.msgframe.common.bean.cfg.Cluster;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.MfConfig;
import com.ai.aif.msgframe.common.bean.parser.MfConfigXmlParser;
import com.ai.aif.msgframe.common.concept.MsgfCluster;
import com.ai.aif.msgframe.common.ex.DefaultDestinationRule;
import com.ai.aif.msgframe.common.ex.IDestinationRule;
import com.ai.aif.msgframe.common.ex.MyDestinationRule;
import com.ai.aif.msgframe.common.exception.ExceptionCodeEnum;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.route.loadbalance.ILoadBalanceStrategy;
import com.ai.aif.msgframe.route.loadbalance.RandomStrategy;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MsgfResourceCache
{
  private static final Logger LOG = LoggerFactory.getLogger(MsgfResourceCache.class);
  private static MfConfig config;
  /**
   * One RandomStrategy instance is shared by every caller of getStrategy.
   */
  private static final ILoadBalanceStrategy STRATEGY = new RandomStrategy();
  /**
   * This map and RULE_CLASS_MAP are replaced as whole maps by initConfig and not changed in place
   * afterwards.
   */
  private static Map<String, MsgfCluster> ALL_CLUSTER_MAP = new HashMap<String, MsgfCluster>();

  private static Map<String, IDestinationRule> RULE_CLASS_MAP = new HashMap<String, IDestinationRule>();

  public static IDestinationRule getRuleClassInstance(String destinationName) {
    return RULE_CLASS_MAP.get(destinationName);
  }

  static
  {
    try
    {
      String configType = System.getProperty("msgframe.config.type");
      LOG.info(configType + "方式开始初始化配置文件msgframe-config.xml。。。");
      // Any value other than "amber", including null or blank, selects file loading.
      if ((null == configType) || (configType.trim().length() <= 0) || (!"amber".equals(configType)))
      {
        // The path property is used only if ".xml" appears after its first character, e.g.
        // "conf/mf.xml" (index 7); a missing path or one like ".xml" (index 0) falls back to
        // msgframe-config.xml.
        if ((null == System.getProperty("msgframe.config.path")) || (System.getProperty("msgframe.config.path").indexOf(".xml") <= 0))
        {
          config = new MfConfigXmlParser().initConfigFile("msgframe-config.xml");
        }
        else
        {
          config = new MfConfigXmlParser().initConfigFile(System.getProperty("msgframe.config.path").trim());
        }
      }else {
        try {
          // compareAndSet makes the environment setup run once even if other code shares the
          // AmberUtil flag.
          if (AmberUtil.getInitialized().compareAndSet(false, true)) {
            AmberUtil.initEnvironmentConfig();
          }
          AmberListener.getInstance().initRemote();
          InputStream is = GetFilesPathValue.getInstance().getInputStreamConfig(System.getProperty("msgframe.config.path"), "UTF-8");
          config = new MfConfigXmlParser().initConfigFile(is);
        } catch (Exception e) {
          LOG.error("初始化配置中心远程实例出现异常", e);
          throw new MsgFrameClientException(ExceptionCodeEnum.R90004);
        }

      }

      initConfig();
      LOG.info("初始化配置文件成功");
    }
    catch (Exception e) {
      // Errors are logged, not rethrown, so the class still loads and config may stay null with
      // empty maps.
      LOG.error("msg初始化错误，系统停止运行，错误原因", e);
    }
  }

  private MsgfResourceCache()
  {
  }

  public static MsgfCluster getCluster(String name)
  {
    return ALL_CLUSTER_MAP.get(name);
  }

  public static MfConfig getConfig() {
    return config;
  }

  public static ILoadBalanceStrategy getStrategy() {
    return STRATEGY;
  }

  /**
   * config is replaced before the maps are rebuilt, and put back if they can't be. The parse
   * error's cause is not passed on with R90004.
   */
  public static void reloadConfig(InputStream is) throws Exception
  {
    MfConfig preConfig = config;
    try {
      LOG.info("MfProducerClient's MsgfResourceCache reload config started");
      config = new MfConfigXmlParser().initConfigFile(is);
      initConfig();
      MyDestinationRule.initConfig();
      LOG.info("MfProducerClient's MsgfResourceCache reload config successfully");
    } catch (Exception e) {
      // Restores the previous config so getConfig keeps returning a parsed configuration after a
      // failed reload.
      config = preConfig;
      throw new MsgFrameClientException(ExceptionCodeEnum.R90004);
    }
  }

  private static void initConfig() throws Exception
  {
    try
    {
      Map<String, MsgfCluster> RELOAD_ALL_CLUSTER_MAP = new HashMap<String, MsgfCluster>();
      // Each configured cluster is wrapped in a new MsgfCluster keyed by its name.
      for (Map.Entry<String, Cluster> entry : config.getClusterList().entrySet()) {
        RELOAD_ALL_CLUSTER_MAP.put(entry.getKey(), new MsgfCluster(entry.getValue()));
      }

      Map<String, IDestinationRule> RELOAD_RULE_CLASS_MAP = new HashMap<String, IDestinationRule>();
      IDestinationRule defaultRule = new DefaultDestinationRule();
      // A non-blank ruleClass is instantiated by reflection, one instance per destination; all
      // other destinations share a single DefaultDestinationRule.
      for (Destination destination : config.getDestinations().getDestination()) {
        if ((null != destination.getRuleClass()) && (!"".equals(destination.getRuleClass().trim()))) {
          RELOAD_RULE_CLASS_MAP.put(destination
            .getName(), (IDestinationRule)Class.forName(destination
            .getRuleClass()).newInstance());
        }
        else
          RELOAD_RULE_CLASS_MAP.put(destination.getName(), defaultRule);
      }
      // The new maps are assigned only after both are fully built, so a failure above leaves the
      // previous maps in use.
      ALL_CLUSTER_MAP = RELOAD_ALL_CLUSTER_MAP;
      RULE_CLASS_MAP = RELOAD_RULE_CLASS_MAP;
    } catch (Exception e) {
      // Any failure, such as a rule class that cannot be loaded, becomes R90004 without its cause.
      throw new MsgFrameClientException(ExceptionCodeEnum.R90004);
    }
  }
}
