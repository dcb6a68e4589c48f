package com.zalrizo.protocol.fast.context;

import com.zalrizo.protocol.fast.DefaultEncoderFastTemplateRegistry;
import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastEncoderTemplateRegistry;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.TemplateTransferTemplate;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.diagnose.FastNoTraceOutputStream;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.diagnose.FastTraceLevel;
import com.zalrizo.protocol.fast.diagnose.FastTracingOutputStream;
import com.zalrizo.protocol.fast.diagnose.IFastEncoderMeasurement;
import com.zalrizo.protocol.fast.error.FastConstants;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;

import java.io.IOException;
import java.util.List;

/**
 * Implementation of a FAST context in use for the encoding of fast streams.
 *
 */
public class FastEncoderContext extends FastContextBase implements IFastEncoderContext {
	/**
	 * Registry is initialized in the constructor before any registration or lookup.
	 */
	private final IFastEncoderTemplateRegistry templateRegistry = new DefaultEncoderFastTemplateRegistry();

	// ThreadLocal storage for tracing OutputStream
	private final ThreadLocal<FastOutputStream> tracingStorage;

	// ThreadLocal storage for NO Tracing OutputStream
	private final ThreadLocal<FastOutputStream> noTraceStorage;

	// active Storage type
	private volatile ThreadLocal<FastOutputStream> activeStorage;

	/**
	 * Creates a new instance.
	 */
	public FastEncoderContext() {
		this.templateRegistry.initialize();

		// define ThreadLocal storage for the FastOutputStream
		// implementations; the active one can be switched during runtime
		// via the trace level
		this.tracingStorage = new ThreadLocal<FastOutputStream>() {
			@Override
			protected FastOutputStream initialValue() {
				return new FastTracingOutputStream(FastEncoderContext.this);
			}
		};
		this.noTraceStorage = new ThreadLocal<FastOutputStream>() {
			@Override
			protected FastOutputStream initialValue() {
				return new FastNoTraceOutputStream(FastEncoderContext.this);
			}
		};
		// set default
		this.activeStorage = noTraceStorage;
	}

	// ********************* API for IFastContext *************************/

	@Override
	public final IFastEncoderTemplateRegistry getTemplateRegistry() {
		return this.templateRegistry;
	}

	// ********************* API for IFastEncoderContext ********************/

	/**
	 * This method returns a copy! of all Template-Definitions stored in this
	 * Context, which are initialized
	 * 
	 * @return a copy of a List of Templates which should be transmitted first.
	 */
	@Override
	public final List<FastMessageTemplate> getInitializationTemplates() {
		return getTemplateRegistry().getInitializationTemplates();
	}


	/**
	 * Method for registration of a template into this context.
	 * 
	 * @param requestorTemplate
	 *            the Template which should be registered
	 * @param sessionHandles
	 *            the sessionhandles to be used to inform the decoder
	 * @param measurement instance of IFastEncoderMeasurement, if a call to the
	 *            encoder variant with measuring should be done.
	 * @return the result of encoding the registration message, or 0 if no
	 *         session handles were given
	 * @throws FastException
	 *             This exception is thrown if a template should be registered
	 *             again.
	 * @throws IOException
	 */
	@Override
	public final int registerTemplate(FastMessageTemplate requestorTemplate, final List<IFastSessionHandle> sessionHandles,
			final IFastEncoderMeasurement measurement) throws FastException, FastSessionResetException,
			IOException {

		// A template may be registered only once; a duplicate throws before the registry or any
		// session is touched.
		if (isRegistered(requestorTemplate)) {
			throw new FastException("Template " + requestorTemplate.getName() + " is already registered",
					FastConstants.TEMPLATE_ALREADY_REGISTERED);
		}
		// automatic registering feature
		register(requestorTemplate);
		// now transmit the registration template itself if any sessionhandles should be informed
		int bytesWritten = 0;
		// With null or empty handles nothing is sent and zero is returned.
		if (sessionHandles != null && !sessionHandles.isEmpty()) {
			TemplateTransferTemplate registerTemplate = getTemplateTransferTemplate();
			// The registration message sends the template's XML text in field tag 0 of the
			// template transfer template.
			IFastMessage message = new DefaultFastMessage(registerTemplate, 0L);
			message.setStringValueByFieldTag(0, requestorTemplate
					.toXMLData().toString());
			bytesWritten = registerTemplate.encode(this, message, sessionHandles, false, true, measurement);
		}
		return bytesWritten;
	}

	/**
	 * Returns The encoding storage instance to be used within this context for
	 * encoding of a message. Note that the implementation depends on the trace
	 * level set for this context: if tracing is not OFF, a tracing
	 * implementation is used.
	 * 
	 * @return the encoder Storage instance
	 */
	@Override
	public final FastOutputStream getMessageEncoderStorage() {
		return activeStorage.get();
	}

	/**
	 * Method used for notification of the Encoder about tracing and level usage
	 * per encoding call.
	 * 
	 * @param traceLevel
	 *            the level of tracing to be used. Decides about the type of
	 *            storage-Implementation used for message encoding.
	 */
	@Override
	public final void setTraceLevel(final FastTraceLevel traceLevel) {
		this.traceLevel_ = traceLevel;
		// switch the active storage according to the trace level
		if (FastTraceLevel.OFF == traceLevel) {
			activeStorage = noTraceStorage;
		}
		else {
			activeStorage = tracingStorage;
		}
	}

	
	@Override
	public final void close() {

	}
}
