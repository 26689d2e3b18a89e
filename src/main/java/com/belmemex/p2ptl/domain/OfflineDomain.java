package com.belmemex.p2ptl.domain;

import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.IOException;
import java.io.StringReader;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocument;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLElement;
import net.jxta.protocol.PeerGroupAdvertisement;

/**
 * 
 * OfflineDomain class.<br>
 * Represents domain like logical peer group. It is derived from another
 * domain(domain can be joined as online, see DerivedDomain.java for details.
 * 
 * This implementation realizes the operation of domain in off-line mode. It is
 * helpful when peer (where domain instance lives) doesn't have route to a
 * network (have lean-to network or isolated network).
 */

public class OfflineDomain extends DerivedDomain {

	/**
	 * Constructor.
	 * 
	 * @exception java.lang.IllegalArgumentException
	 *                - thrown if an argument in deserialize { \see
	 *                deserialize(String sadv) } is invalid.
	 */
	public OfflineDomain(String sadv) throws Exception {
		// This constructor uses DerivedDomain(), so the parent is the primary domain. Parsing
		// happens here, so malformed text fails at construction, not at join().
		TLErrMessage.throwNullPointerException(sadv);

		pga = deserialize(sadv);
	}

	/**
	 * Constructor.
	 * 
	 * @exception java.lang.IllegalArgumentException
	 *                - thrown if an argument in deserialize { {@link
	 *                #deserialize(String sadv)} } is invalid.
	 */
	public OfflineDomain(String sadv, IDomain parentDomain) throws Exception {
		// Java requires super() first, so the parent checks below run only after the parent
		// constructor.
		super(parentDomain);

		TLErrMessage.throwNullPointerException(sadv);
		TLErrMessage.throwNullPointerException(parentDomain);
		// The parent must already have a peer group.
		TLErrMessage.throwNullPointerException(parentDomain.getPeerGroup());

		pga = deserialize(sadv);
	}

	/**
	 * 
	 * Joins off-line domain.
	 * 
	 * @exception java.lang.IllegalArgumentException
	 *                - thrown if an argument in join { {@link
	 *                #join(PeerGroupAdvertisement pga)} } is invalid.
	 */
	public void join() throws Exception {
		// Delegates to join(PeerGroupAdvertisement); once joined, further calls return at once.
		join(pga);
	}

	/**
	 * 
	 * Deserializer. Gets object from string.
	 * 
	 * @param sadv
	 *            - string advertisement describing domain object.
	 * @return PeerGroupAdvertisement.
	 * 
	 * @exception java.io.IOException
	 *                - thrown if the advertisement can't be read.
	 */
	public static PeerGroupAdvertisement deserialize(String sadv)
			throws IOException {
		// Reads the text as UTF-8 XML.
		StringReader advReader = new StringReader(sadv);

		StructuredDocument advDocument = StructuredDocumentFactory
				.newStructuredDocument(MimeMediaType.XMLUTF8, advReader);

		// A document that is not a peer group advertisement fails this cast with
		// ClassCastException, not IOException.
		return (PeerGroupAdvertisement) AdvertisementFactory
				.newAdvertisement((XMLElement) advDocument);
	}

	private PeerGroupAdvertisement pga = null;

}
