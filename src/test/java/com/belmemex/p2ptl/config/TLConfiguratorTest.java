/*
 * Writes profile XML files beside a temp JXTA home and runs TLConfigurator on each. It parses the
 * PlatformConfig written into the home back into an advertisement, then checks the rendezvous
 * role, TCP port, multicast, the HTTP transport and the seed rendezvous. The second run shares the
 * home and must keep the first run's peer ID. The third run only has to configure without throwing
 * when the profile has no bootstrap attributes.
 */
package com.belmemex.p2ptl.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.belmemex.p2ptl.security.LoginInfo;
import com.belmemex.p2ptl.testing.Peer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLElement;
import net.jxta.impl.protocol.PlatformConfig;
import net.jxta.impl.protocol.RdvConfigAdv;
import net.jxta.impl.protocol.TCPAdv;
import net.jxta.peergroup.PeerGroup;

import org.junit.Test;

/**
 * A profile becomes the PlatformConfig that JXTA starts from; a second configuration reuses the
 * saved one's peer ID.
 */
public class TLConfiguratorTest
{
    @Test
    public void profilesBecomePlatformConfigsAndThePeerIdIsKept() throws Exception
    {
        File home = Files.createTempDirectory("tlc").toFile();
        // configure reads PlatformConfig from this same directory afterwards.
        System.setProperty("JXTA_HOME", home.getPath());

        PlatformConfig config = configure(home, "super.xml", Peer.superProfile(9901));
        RdvConfigAdv rdv = (RdvConfigAdv)config.getSvcConfigAdvertisement(PeerGroup.rendezvousClassID);
        assertEquals(RdvConfigAdv.RendezVousConfiguration.RENDEZVOUS, rdv.getConfiguration());
        assertEquals(9901, tcp(config).getPort());
        assertFalse(tcp(config).getMulticastState());
        assertFalse(config.isSvcEnabled(PeerGroup.httpProtoClassID));
        // After the first configuration no reconf file is left in the home.
        assertFalse(new File(home, "reconf").exists());

        PlatformConfig again = configure(home, "edge.xml", Peer.edgeProfile("edge", 9902, 9901));
        assertEquals(config.getPeerID(), again.getPeerID());
        rdv = (RdvConfigAdv)again.getSvcConfigAdvertisement(PeerGroup.rendezvousClassID);
        assertEquals(RdvConfigAdv.RendezVousConfiguration.EDGE, rdv.getConfiguration());
        // The seed is the super peer's port 9901 on loopback, written as an IPv4-mapped IPv6
        // address.
        assertArrayEquals(new URI[] { new URI("tcp://[::ffff:127.0.0.1]:9901") }, rdv.getSeedRendezvous());
        assertEquals(9902, tcp(again).getPort());

        // bootstrap addresses may be left out of a profile
        configure(home, "plain.xml", Peer.edgeProfile("edge", 9902, 9901).replaceAll(" bootstrap=\"[^\"]*\"", ""));
    }

    private static PlatformConfig configure(File home, String name, String profile) throws Exception
    {
        // The profile lies next to home, not inside it, named after it: home tlc123 and super.xml
        // give tlc123super.xml.
        File file = new File(home.getParentFile(), home.getName() + name);
        Files.writeString(file.toPath(), profile);
        // A new LoginInfo for each run.
        new TLConfigurator(new LoginInfo("principal".toCharArray(), "password".toCharArray()), file).configure();
        try (InputStream in = new FileInputStream(new File(home, TLConfigurator.PLATFORM_CONFIG)))
        {
            // AdvertisementFactory picks the advertisement type from the XML root element; the
            // cast fails if that is not a PlatformConfig.
            PlatformConfig config = (PlatformConfig)AdvertisementFactory.newAdvertisement(
                (XMLElement)StructuredDocumentFactory.newStructuredDocument(MimeMediaType.XMLUTF8, in));
            assertNotNull(config.getPeerID());
            return config;
        }
    }

    private static TCPAdv tcp(PlatformConfig config)
    {
        // The TCP service parameter wraps a jxta:TransportAdvertisement child, and the first one
        // is parsed as a TCPAdv.
        return (TCPAdv)AdvertisementFactory.newAdvertisement((XMLElement)config.getServiceParam(
            PeerGroup.tcpProtoClassID).getChildren("jxta:TransportAdvertisement").nextElement());
    }
}
