package com.zalrizo.protocol.fast.context;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.diagnose.IFastContextTrace;
import com.zalrizo.protocol.fast.diagnose.IFastEncoderMeasurement;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;

import java.io.IOException;
import java.util.List;

/**
 * API of a FAST Context per Encoder.
 */
public interface IFastEncoderContext extends IFastContext, IFastContextTrace {

	/**
	 * Method for registration of a template into this context.
	 * 
	 * @param requestorTemplate the Template which should be registered
	 * @param sessionHandles the sessionhandles to be used to inform the decoder
	 * @param measurement instance of IFastEncoderMeasurement, if a call to the encoder variant with measuring should be done.
	 * @return the result of encoding the registration message, or 0 if no session handles were given
	 * @throws FastException
	 *             This exception is thrown if a template should be registered
	 *             again.
	 * @throws IOException
	 */
	int registerTemplate(FastMessageTemplate requestorTemplate, List<IFastSessionHandle> sessionHandles, IFastEncoderMeasurement measurement) 
			throws FastException, FastSessionResetException, IOException;

	/**
	 * This method returns a copy! of all Template-Definitions stored in this Context, which are initialized
	 *  
	 * @return a copy of a List of Templates which should be transmitted first. 
	 */
	List<FastMessageTemplate> getInitializationTemplates();

	/**
	 * Returns The encoding storage instance to be used within this context for
	 * the actual thread.
	 * 
	 * @return the encoder Storage instance
	 */
	FastOutputStream getMessageEncoderStorage();
	
	
	void close();
}
