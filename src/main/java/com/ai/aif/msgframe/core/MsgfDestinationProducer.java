/*
 * Sends messages to one configured destination over one channel per cluster of the destination's
 * center, retrying and then persisting a message whose sending failed. The constructor reads the
 * exception-persistence settings and the center's cluster list from the configuration reached
 * through the destination. It looks each cluster up in MsgfResourceCache and wraps it in an
 * MsgFChannel. send picks a channel through the shared load-balance strategy, while sendOrderMsg
 * derives a fixed channel and broker index from the key, so equal keys reach the same place.
 * Channels can be added, removed or filtered at runtime, and destroy releases them.
 */
package com.ai.aif.msgframe.core;

import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.common.bean.BOMsgSendLogBean;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.MfConfig;
import com.ai.aif.msgframe.common.concept.MsgfCluster;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.persistence.IMsgProducerExceptionInterface;
import com.ai.aif.msgframe.persistence.impl.MsgProducerExceptionImpl;
import com.ai.aif.msgframe.route.loadbalance.ILoadBalanceStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgfDestinationProducer
{
  private static final Logger LOG = LoggerFactory.getLogger(MsgfDestinationProducer.class);

  /**
   * Set only when exception persistence is on with type "db"; send and sendOrderMsg use it only in
   * that same case.
   */
  private IMsgProducerExceptionInterface producerExcep;

  /**
   * Set only for type "class", by reflection on the configured class; if instantiation fails the
   * error is logged and the field stays null.
   */
  private IExceptionPersitence exceptionPersitence;

  private Destination destination;

  /**
   * Copy-on-write so routing can iterate the list while addChannel or removeChannel run on other
   * threads; each iteration sees a snapshot.
   */
  private final List<MsgFChannel> channels = new CopyOnWriteArrayList<MsgFChannel>();

  /**
   * Starts at -1, becomes the channel count once init finishes, and removeChannel lowers it by one
   * per call.
   */
  private int channelsSize = -1;

  /**
   * Keyed by cluster name; a name listed twice maps to one entry, so init creates one channel per
   * distinct name.
   */
  private final Map<String, MsgfCluster> clusters = new HashMap<String, MsgfCluster>();

  public MsgfDestinationProducer(ILoadBalanceStrategy strategy, Destination destination) throws Exception
  {
    this.destination = destination;
    init();
    channelsSize = channels.size();
  }

  private void init() throws Exception
  {
    LOG.info("开始初始化队列生产者，队列名称：" + destination.getName());
    MfConfig cfg = destination.getParent().getParentCfg();
    // send and sendOrderMsg later choose the handler by this same type string, so a type other
    // than "db" or "class" leaves both handlers unset and nothing is persisted.
    if (cfg.getPersistence().getExceptionPersistence().isExceptionPersitence())
    {
      if ("db".equals(cfg.getPersistence().getExceptionPersistence().getExceptionType()))
      {
        producerExcep = new MsgProducerExceptionImpl(cfg);
      }
      else if ("class".equals(cfg.getPersistence().getExceptionPersistence().getExceptionType()))
      {
        try
        {
          exceptionPersitence =
              (IExceptionPersitence) Class.forName(
                  cfg.getPersistence().getExceptionPersistence().getProducerExceptionClass()).newInstance();
        }
        catch (Exception e)
        {
          LOG.error("生产者实例化持久化类异常！", e);
        }
      }
    }
    // The destination's belong value names a center in the config, and its containClusters is
    // comma-separated, so "c1,c2" gives two cluster lookups.
    for (String clusterName : cfg.getCenterList().get(destination.getBelong()).getContainClusters().split(","))
    {
      clusters.put(clusterName, MsgfResourceCache.getCluster(clusterName));
    }

    for (Map.Entry<String, MsgfCluster> entry : clusters.entrySet())
    {
      channels.add(new MsgFChannel(entry.getValue(), this));
    }

  }

  public MsgfCluster getCluster(String name)
  {
    return clusters.get(name);
  }

  public Destination getDestination()
  {
    return destination;
  }

  public void send(MsgFMessage message) throws Exception {
    // A fresh id is set before the first attempt, so every retry, the send log and any persisted
    // exception share one id.
    message.setMsgId(UUID.randomUUID().toString());
    try {
      routerMsgFChannel().send(message);

      saveLogMessage(destination.getName(), message);
    } catch (Exception e) {
      // flag counts failed retries and is set to -1 after a successful one to end the loop; with
      // resendtimes 3 there are at most three retries after the first attempt, each preceded by a
      // sleep of resenddelay milliseconds, and each retry may route to a different channel.
      int flag = 0;
      int resenddelay = destination.getParent().getResenddelay();
      int resendTimes = destination.getParent().getResendtimes();
      while ((flag < resendTimes) && (flag > -1)) {
        Thread.sleep(resenddelay);
        try {
          routerMsgFChannel().send(message);
          flag = -1;

          saveLogMessage(destination.getName(), message);
        } catch (Exception e2) {
          LOG.error("第" + (flag + 1) + "次尝试发送消息失败", e2);
          flag++;
        }

      }

      // a retry succeeded
      if (flag == -1) {
        return;
      }

      // Reached only when every retry failed; the persisted reason is the first attempt's
      // exception, not the last retry's.
      if (destination.getParent().getParentCfg().getPersistence().getExceptionPersistence().isExceptionPersitence())
      {
        if ("db".equals(destination.getParent().getParentCfg().getPersistence().getExceptionPersistence().getExceptionType()))
        {
          producerExcep.saveException(message.getMsgId(), message, destination.getName(), e.toString());
        }
        else if ("class".equals(destination.getParent().getParentCfg().getPersistence().getExceptionPersistence().getExceptionType()))
        {
          exceptionPersitence.processException(message, destination.getParent().getParentCfg().getCenterName(), destination.getName(), e);
        }
      }

      throw new Exception("发送消息异常，消息相关信息进行持久化", e);
    }
  }

  public void sendOrderMsg(MsgFMessage message, String key) throws Exception {
    message.setMsgId(UUID.randomUUID().toString());
    // A null key gives hash 0; for other keys hashCode picks the channel, e.g. "ab" has hashCode
    // 3105, which with two channels gives index 1.
    int keyHashCode = null == key ? 0 : Math.abs(key.intern().hashCode());
    int channelIndex = -1;
    int producerIndex = -1;
    MsgFChannel mfchannel = null;
    try {
      if (0 == channels.size()) {
        throw new Exception("Temporarily not available channel for producer client");
      }

      channelIndex = keyHashCode % channels.size();
      mfchannel = channels.get(channelIndex);
      // Null or empty keys (both hash 0) get broker index 0; other keys use the sum of their char
      // codes, e.g. "ab" gives 97+98=195, which with two brokers gives index 1.
      if ((null == key) || 
        ("".equals(key))) {
        producerIndex = keyHashCode % mfchannel.getBrokerList().size();
      } else {
        producerIndex = getSumAscii(key) % mfchannel.getBrokerList().size();
      }

      if ((channelIndex != -1) && (producerIndex != -1))
      {
        mfchannel
          .sendOrderMsg(message, producerIndex, key);

        saveLogMessage(destination.getName(), message);
      }
      else {
        LOG.error("没有可用的broker发送消息！");
      }
    }
    catch (Exception exception)
    {
      // Retries reuse the channel and broker index computed above, so messages with one key keep
      // going to the same broker across attempts.
      int flag = 0;
      int resenddelay = destination.getParent().getResenddelay();
      int resendTimes = destination.getParent().getResendtimes();
      while ((flag < resendTimes) && (flag > -1)) {
        Thread.sleep(resenddelay);
        try {
          mfchannel.sendOrderMsg(message, producerIndex, key);
          flag = -1;

          saveLogMessage(destination.getName(), message);
        } catch (Exception e) {
          LOG.error("第" + (flag + 1) + "次尝试发送消息失败", e);
          flag++;
        }

      }

      // Persisting and rethrowing happen only when the retry count is used up; with resendtimes 0
      // the loop is skipped and the first failure is persisted at once.
      if (flag == resendTimes) {
        if (destination.getParent().getParentCfg().getPersistence().getExceptionPersistence().isExceptionPersitence())
        {
          if ("db".equals(destination.getParent().getParentCfg().getPersistence().getExceptionPersistence().getExceptionType()))
          {
            producerExcep.saveException(message.getMsgId(), message, destination.getName(), exception.toString());

          }
          else if ("class".equals(destination.getParent().getParentCfg().getPersistence().getExceptionPersistence().getExceptionType()))
          {
            exceptionPersitence.processException(message, destination.getParent().getParentCfg().getCenterName(), destination.getName(), exception);
          }

        }

        LOG.error("发送消息异常，异常信息进行持久化", exception);
        throw exception;
      }
    }
  }

  /**
   * Routing is left to the shared strategy from MsgfResourceCache; an empty channel list fails
   * early with a client exception.
   */
  public MsgFChannel routerMsgFChannel() throws MsgFrameClientException {
    if (this.channels.isEmpty()) {
      throw new MsgFrameClientException(destination.getName() + "主题没有可用的集群资源");
    }

    return MsgfResourceCache.getStrategy().routeChannel(
      this.channels);
  }

  /**
   * An index outside the list makes get throw IndexOutOfBoundsException; an empty list is reported
   * with the same exception as routerMsgFChannel.
   */
  public MsgFChannel routerOrderMsgFChannel(int i)
    throws MsgFrameClientException
  {
    if (this.channels.isEmpty()) {
      throw new MsgFrameClientException(destination.getName() + "主题没有可用的集群资源");
    }

    return this.channels.get(i);
  }

  public ILoadBalanceStrategy getStrategy()
  {
    return MsgfResourceCache.getStrategy();
  }

  /**
   * Duplicates are detected by reference, not equals, so a distinct but equal channel is still
   * added.
   */
  public void addChannel(MsgFChannel addChannel)
  {
    for (MsgFChannel channel : this.channels) {
      if (addChannel == channel) {
        return;
      }
    }
    this.channels.add(addChannel);
  }

  public void removeChannel(MsgFChannel removeChannel) {
    this.channels.remove(removeChannel);
    this.channelsSize -= 1;
  }

  /**
   * Removes, in place from the caller's list, every channel whose cluster object (compared by
   * reference) has no channel here, leaving only clusters both share; removal waits for one
   * removeAll after the scan so the loop never changes the list it walks.
   */
  public void intersectionChannel(List<MsgFChannel> originChannels) {
    List<MsgFChannel> isNotExistChannels = new ArrayList<MsgFChannel>();

    boolean isExist = false;
    for (MsgFChannel originChannel : originChannels) {
      isExist = false;
      for (MsgFChannel channel : this.channels) {
        if (channel.getCluster() == originChannel.getCluster()) {
          isExist = true;
          break;
        }
      }
      if (!isExist) {
        isNotExistChannels.add(originChannel);
      }
    }
    if (!isNotExistChannels.isEmpty())
      originChannels.removeAll(isNotExistChannels);
  }

  public List<MsgFChannel> getChannels()
  {
    // Returns a copy, so callers can change it, e.g. through intersectionChannel, without touching
    // this producer's list.
    return new ArrayList<MsgFChannel>(this.channels);
  }

  /**
   * Queues a send-log record keyed by message id into the producer client's asynchronous container
   * when log persistence is on; any failure is logged and swallowed, so logging never fails a send
   * that succeeded.
   */
  private void saveLogMessage(String topic, MsgFMessage message)
    throws Exception
  {
    try
    {
      if (!destination.getParent().getParentCfg().getPersistence().getLogPersistence().isLogPersistence())
      {
        return;
      }

      if (destination.getParent().getParentCfg().getPersistence().getLogPersistence().isLogPersistence()) {
        BOMsgSendLogBean bean = new BOMsgSendLogBean();
        bean.setMfConfig(destination.getParent().getParentCfg());
        bean.setMsgId(message.getMsgId());
        bean.setTopic(topic);
        bean.setMessage(message);
        bean.setCenter(destination.getFromCenter());
        MfProducerClient.producerAsynContainer.insert(message.getMsgId(), bean);
      }
    } catch (Exception e) {
      LOG.error("日志消息持久化异常", e);
    }
  }

  /**
   * Sums the UTF-16 char codes of the key, so keys that are anagrams of each other, such as "ab"
   * and "ba", map to the same broker.
   */
  private int getSumAscii(String key) {
    char[] keyArray = key.toCharArray();
    int asciiSum = 0;
    for (int i = 0; i < keyArray.length; i++) {
      asciiSum += keyArray[i];
    }

    if (asciiSum == 0) {
      asciiSum = key.charAt(key.length() - 1);
    }
    return Math.abs(asciiSum);
  }

  /**
   * Each channel is destroyed on its own so one failing channel is logged and the rest are still
   * released; both collections end empty.
   */
  public void destroy() {
    clusters.clear();
    for (MsgFChannel channel : channels) {
      try {
        channel.destroy();
      } catch (Exception e) {
        LOG.error("channel destroy exception : ", e);
      }
    }
    channels.clear();
  }
}
