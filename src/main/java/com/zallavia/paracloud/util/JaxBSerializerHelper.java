/*
 * Turns upgrade-request and cloud-information elements into XML strings and reads upgrade-request
 * elements back from XML, all through JAXB. Each public method hands its element or text to one of
 * two private workers, marshall and unmarshall. Both workers take a context from a shared
 * per-class map that is filled on first use. Writing an upgrade request reports failure as an
 * IOException, writing cloud information logs the failure and returns null, and each read returns
 * null on failure.
 */
package com.zallavia.paracloud.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.zallavia.paracloud.element.ClientUpgradeRequestElement;
import com.zallavia.paracloud.element.CloudInformationElement;
import com.zallavia.paracloud.element.UpgradeRequestElement;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

/**
 * Converts the elements exchanged with the vendor's server to and from XML with JAXB.
 */
public class JaxBSerializerHelper {

	private static Logger logger = LogManager.getLogger(JaxBSerializerHelper.class);

	/** One context per element class: building a context is costly, using it is thread-safe. */
	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

	/**
	 * A null element gives null, not an exception, because marshall returns null before touching
	 * JAXB.
	 */
	public static String marshallUpgradeRequestElement(UpgradeRequestElement upgradeRequestElement)
			throws IOException {
		try {
			return marshall(upgradeRequestElement);
		} catch (JAXBException e) {
			throw new IOException("UpgradeRequestElement could not be written as XML", e);
		}
	}

	public static String marshallClientUpgradeRequestElement(ClientUpgradeRequestElement clientUpgradeRequestElement)
			throws IOException {
		try {
			return marshall(clientUpgradeRequestElement);
		} catch (JAXBException e) {
			throw new IOException("ClientUpgradeRequestElement could not be written as XML", e);
		}
	}

	/** The XML, or null when the element cannot be written. */
	public static String marshallCloudInformationElement(CloudInformationElement cloudInformationElement) {
		try {
			return marshall(cloudInformationElement);
		} catch (JAXBException e) {
			// Only the exception's text goes to the error log; the stack trace is logged at debug
			// level.
			logger.error("CloudInformationElement could not be written as XML: " + e);
			logger.debug("JAXBException ", e);
			return null;
		}
	}

	/** An UpgradeRequestElement, or null when the XML is empty or not such an element. */
	public static Object unmarshallUpgradeRequestElement(String xml) {
		// The result is typed Object, so callers cast it; null also comes back when parsing fails.
		return unmarshall(xml, UpgradeRequestElement.class);
	}

	/** A ClientUpgradeRequestElement, or null when the XML is empty or not such an element. */
	public static Object unMarshallClientUpgradeRequestElement(String xml) {
		return unmarshall(xml, ClientUpgradeRequestElement.class);
	}

	private static JAXBContext getContext(Class<?> type) throws JAXBException {
		JAXBContext context = CONTEXTS.get(type);
		// Two threads that miss at the same time may each build a context; the later put replaces
		// the earlier one, and either context works.
		if (context == null) {
			context = JAXBContext.newInstance(type);
			CONTEXTS.put(type, context);
		}
		return context;
	}

	private static String marshall(Object element) throws JAXBException {
		if (element == null) {
			return null;
		}
		// A new Marshaller is created per call because a JAXB Marshaller is not thread-safe, while
		// the shared context is.
		Marshaller marshaller = getContext(element.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		marshaller.marshal(element, writer);
		return writer.toString();
	}

	private static Object unmarshall(String xml, Class<?> type) {
		// Input that is null or only whitespace returns null before any parser is created.
		if (xml == null || xml.trim().isEmpty()) {
			return null;
		}
		XMLStreamReader reader = null;
		try {
			// the answer comes from outside: no DTDs, no external entities
			XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// Parsing through this StAX reader, rather than letting JAXB read the string, is what
			// makes the two factory settings above apply.
			reader = inputFactory.createXMLStreamReader(new StringReader(xml));
			Object element = getContext(type).createUnmarshaller().unmarshal(reader);
			// Any result that is not of the requested class becomes null, so callers' casts cannot
			// fail.
			if (type.isInstance(element)) {
				return element;
			}
			logger.error("XML is not a " + type.getSimpleName());
			return null;
		} catch (JAXBException | XMLStreamException e) {
			logger.error("XML could not be read as " + type.getSimpleName() + ": " + e);
			logger.debug("Exception ", e);
			return null;
		} finally {
			// The reader is closed on every path. A failing close is only logged at debug level,
			// so it does not replace the result.
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					logger.debug("XMLStreamException ", e);
				}
			}
		}
	}
}
