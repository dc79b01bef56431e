/*
 * Keeps, for each thread, a list of the transactional producer clients made by createTxClient.
 * MfProducerTxClient removes itself from the calling thread's list on commit or rollback, and
 * resets the list to null once it is empty.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;

import java.util.ArrayList;
import java.util.List;

public class ClientFactory {
    
    protected  static ThreadLocal<List<MfProducerTxClient>> threadLocal = new ThreadLocal<List<MfProducerTxClient>>();
    
    @SuppressWarnings("resource")
	public static MfProducerTxClient createTxClient() throws Exception{
    	try {
			List<MfProducerTxClient> txClient = threadLocal.get();
        	if(null==txClient) {
        		threadLocal.set(new ArrayList<MfProducerTxClient>());
        	}
			MfProducerTxClient txNewClient	= new MfProducerTxClient();
			threadLocal.get().add(txNewClient);
			return txNewClient;
        	
		} catch (MsgFrameClientException e) {
			throw new Exception("初始化事务客户端异常", e);
		}
    }
    
    public static List<MfProducerTxClient> getCurrenTxClient(){
    	if(null==threadLocal.get()) return null;
    	// A copy, so removals made by commit or rollback don't disturb a caller iterating the
    	// result.
    	return new ArrayList<MfProducerTxClient>(threadLocal.get());
    }

}
