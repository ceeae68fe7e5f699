package alretor.transfer.client.core;

import java.lang.reflect.Constructor;

import alretor.transfer.client.util.LogHelper;

/**
 * Factory class to retrieve the TransferController implementation
 *
 */
public class TransferFactory {
	
	private static final String TAG = TransferFactory.class.getName();
		
	/**
	 * Created lazily; getInstance is synchronized so concurrent first calls create only one
	 * factory.
	 */
	private static TransferFactory instance = null;
	
	private TransferFactory() {
		super();
	}
	
	/** Returns the factory instance */
	public static synchronized TransferFactory getInstance() {
		if(instance == null) {
		    instance = new TransferFactory();
		}
		return instance;
	}
	
	/**
	* Returns the TransferController implementation
	*
	* @param impl The name TransferController implementation 
	* @return TransferController The TransferController implementation 
	*/	
	public TransferController getTransferController(String impl) {
		// Returns null when impl is null, the class cannot be loaded, has no public no-argument
		// constructor, or construction throws; errors are only logged, so callers must check for
		// null.
		TransferController tc = null;
		if (impl != null) {
			try {
				Class<?> aClass = Class.forName(impl);
				@SuppressWarnings("unchecked")
				Constructor<TransferController> aConst = (Constructor<TransferController>) aClass.getConstructor(new Class[0]);
				if (aConst  != null) {
					TransferController ptc = (TransferController) aConst.newInstance();
					tc=ptc;
				}
			} catch(Exception e) {
				LogHelper.e(TAG, e.getMessage());
			}
		}
		return tc;
	}
}
