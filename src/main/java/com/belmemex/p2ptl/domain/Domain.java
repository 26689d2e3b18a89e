/*
 * Wraps a JXTA peer group as a domain that is created under a parent domain, joined through
 * password membership, observed through listener lists, and torn down again. A domain is built by
 * a constructor that counts a reference on its parent. create() then makes the peer group,
 * publishing new module and group advertisements when none is given, and registers this object for
 * rendezvous and discovery events. sign() publishes the group advertisement and joins with the
 * principal and password held in domainInfo. Incoming JXTA events are passed on to registered
 * listeners, while resign(), flush() and destruct() release the group and refuse to run while
 * derived domains still hold references.
 */
package com.belmemex.p2ptl.domain;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.protocol.Base64;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.DHKeyExchange;
import com.belmemex.p2ptl.security.DomainInfo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import net.jxta.credential.AuthenticationCredential;
import net.jxta.discovery.DiscoveryEvent;
import net.jxta.discovery.DiscoveryListener;
import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;
import net.jxta.document.AdvertisementFactory;
import net.jxta.document.Element;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocument;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.StructuredTextDocument;
import net.jxta.document.TextElement;
import net.jxta.id.ID;
import net.jxta.id.IDFactory;
import net.jxta.impl.membership.PasswdMembershipService;
import net.jxta.impl.peergroup.StdPeerGroupParamAdv;
import net.jxta.membership.Authenticator;
import net.jxta.membership.MembershipService;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.platform.ModuleSpecID;
import net.jxta.protocol.ModuleImplAdvertisement;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.rendezvous.RendezVousService;
import net.jxta.rendezvous.RendezvousEvent;
import net.jxta.rendezvous.RendezvousListener;

/**
 * The usual sequence is construct, create(), sign(), then resign() or destruct(); destruct() marks
 * the object as destructed, and only create() clears that mark again.
 */
class Domain implements IDomain, IDestructive, RendezvousListener, DiscoveryListener {

    /**
     * Creates a domain with no parent and adds it to instances. create() and sign() both read
     * parentDomain unconditionally, so it must be set before either runs, and destruct() has no
     * parent counter to decrement.
     */
    protected Domain() {
        instances.add(this);
    }

    /**
     * The cast means the parent must be a Domain, so any other IDomain type raises
     * ClassCastException. The parent and its peer group are passed to the TLErrMessage checks
     * before any state changes.
     */
    protected Domain(IDomain parentDomain) {

        Domain pd = (Domain)parentDomain;
        TLErrMessage.throwNullPointerException(pd);
        TLErrMessage.throwNullPointerException(pd.getPeerGroup());

        if (!pd.isJoined()) {
            throw new IllegalStateException(
                    "Parent domain must be joined before constructing derived domain from it.");
        }

        // The count is raised before this object joins instances and is lowered only in this
        // object's destruct(). A derived domain that is never destructed therefore keeps its
        // parent from being destructed or flushed, and from resigning while joined.
        pd.ref_counter++;
        Logger.trace(this, new StringBuffer("Inc DRC to ")
                .append(pd.getName()).append("|").append(pd.ref_counter)
                .append("|").append(this).toString());

        this.parentDomain = parentDomain;
        instances.add(this);
    }

    /**
     * Destructs the domain object and leaves the peer group if it hadn't been
     * done before. The destructed instances can not be reused. In the other
     * case the calling of this method is ineffective. No requests at all to a
     * destructed instance.
     */
    public void destruct() {

        // A repeated call returns at once, so destruct() may run from both explicit teardown and
        // finalize() without decrementing the parent's counter twice.
        if (isDestructed) {
            Logger.trace(this, new StringBuffer(
                    "Domain's destructed, skip second request: ")
                    .append(getName()).append("|").append(this).toString());
            return;
        }
        Logger.trace(this, new StringBuffer("{ destruct() of ")
                .append(getName()).append("|").append(this).toString());

        // A parent with live derived domains throws before anything is released, so derived
        // domains must be destructed before their parents.
        if (ref_counter > 0) {
            Logger.error(this, new StringBuffer("DRC == ")
                    .append(ref_counter).append(" | MUST BE == 0").toString());
            throw new RuntimeException(DRC_ERROR);
        }

        // deregister listeners to provide safe disconnection procedure.
        if (rendezvousListeners != null) {
            rendezvousListeners.removeAllElements();
        }

        if (discoveryListeners != null) {
            discoveryListeners.removeAllElements();
        }
        
        if (domainStateListeners != null) {
            domainStateListeners.removeAllElements();
        }

        // The parent's counter drops here whatever the outcome of the resign below.
        if (parentDomain != null && (parentDomain instanceof Domain) == true) {
            Domain pd = (Domain) parentDomain;
            pd.ref_counter--;
            Logger.trace(this, new StringBuffer("Dec DRC to: ")
                    .append(pd.getName()).append("|")
                    .append(pd.ref_counter).toString());
        }

        // resign() returns true only after it has left and released the group itself. A false
        // result with a group still set means the group was never joined or resigning failed, so
        // the group is disconnected and unreferenced here without a membership resign.
        if (!resign() && peerGroup != null) {

            disconnect(this);

            try {
                peerGroup.unref();
            }
            catch (Exception e) {
                Logger.warning(this, e.getMessage());
            }

            peerGroup = null;
            isJoined = false;
        }

        // shred() is called on every destruct, including for info that sign() already shredded.
        if (domainInfo != null) {
            domainInfo.shred();
        }
        parentDomain = null;

        // Removal from instances and the isDestructed flag come last, so an exception thrown above
        // leaves the object unmarked and destruct() can be called again.
        instances.remove(this);
        isDestructed = true;

        Logger.trace(this, new StringBuffer("} destruct() of ").append(
                getName()).append("|").append(this).toString());
    }

    /**
     * Tells whether any derived domain still references this domain.
     * 
     * @return {@code true} if any derived domain is still alive.
     */
    public boolean hasReferences() {
        return (ref_counter > 0);
    }

    @Override
    protected void finalize() throws Throwable {

        // Holding a group or a positive count at finalization means destruct() was never called;
        // with a positive count the destruct() call below throws from the finalizer.
        if (peerGroup != null || ref_counter > 0) {
            Logger.warning(this,
                    new StringBuffer(
                            "Finalizer's called before destruct(), FIXIT of ")
                            .append(getName()).toString());
        }

        destruct();

        super.finalize();
    }

    /**
     * Builds and enters the peer group under parentDomain. A null pgadv means a new group with id
     * pgid; otherwise the given advertisement is instantiated as it is. When pgadv is null,
     * domainInfo must be set, because the group advertisement takes its name, description and
     * login from it.
     */
    protected void create(PeerGroupID pgid, PeerGroupAdvertisement pgadv)
            throws Exception {

        // set status; destruct() took a re-created domain (the Primary Domain) out of the instances
        isDestructed = false;
        // The guarded add keeps instances free of duplicates when create() is called on an object
        // that was never destructed.
        if (!instances.contains(this)) {
            instances.add(this);
        }

        DiscoveryService ds = null;
        RendezVousService rs = null;

        // NULL advertisement indicate creating a new peer group
        if (pgadv == null) {
            // publish a new peer group advertisement
            TLErrMessage.throwNullPointerException(pgid);

            // The group advertisement carries this implementation's module spec ID, so the
            // implementation advertisement is published first: locally with DEFAULT_LIFETIME and
            // remotely, with the same expiration value later used for the group advertisement.
            ModuleImplAdvertisement mia = create();
            moduleImplAdv = mia;
            ds = parentDomain.getPeerGroup().getDiscoveryService();
            ds.publish(mia, DiscoveryService.DEFAULT_LIFETIME, 1209600000L);
            ds.remotePublish(mia, 1209600000L);
            pgadv = create(mia, pgid);
            ds.publish(pgadv, DiscoveryService.DEFAULT_LIFETIME, 1209600000L);
            ds.remotePublish(pgadv, 1209600000L);
        }
        // newGroup is called on the parent's group in both cases, so the new group is always
        // instantiated from the parent domain's group.
        peerGroup = parentDomain.getPeerGroup().newGroup(pgadv);

        ds = peerGroup.getDiscoveryService();

        // A missing discovery service aborts create() with peerGroup already assigned.
        if (ds == null) {
            throw new RuntimeException(
                    "Couldn't init discovery service for: " + getName());
        }
        // register within new peer group
        ds.addDiscoveryListener(this);

        rs = peerGroup.getRendezVousService();

        if (rs == null) {
            throw new RuntimeException(
                    "Couldn't init rendezvous service for: " + getName());
        }
        // register within new peer group
        rs.addListener(this);
    }

    /**
     * Creates the <code>ModuleImplAdvertisement</code>
     * 
     * @return the <code>ModuleImplAdvertisement</code> that describes the
     *         Membership service.
     * 
     * @throws Exception
     */
    private ModuleImplAdvertisement create() throws Exception {

        // Starts from the parent's all-purpose implementation advertisement, parses its parameters
        // into a service map, and replaces the membership service entry with a password membership
        // implementation. mpgmia refers to the same object as ppgia, so setParam and
        // setModuleSpecID act on the advertisement object that the parent group returned. If the
        // map has no membership class ID key, the advertisement is returned with its parameters
        // and spec ID untouched.
        ModuleImplAdvertisement ppgia =
                parentDomain.getPeerGroup()
                        .getAllPurposePeerGroupImplAdvertisement();
        ModuleImplAdvertisement mpgmia = ppgia;
        StdPeerGroupParamAdv mpgpa = new StdPeerGroupParamAdv(ppgia.getParam());
        Map ppgsh = mpgpa.getServices();
        Enumeration ppgse = Collections.enumeration(ppgsh.keySet());
        ModuleImplAdvertisement msmia = null;
        boolean isMembershipServiceFound = false;
        // The flag is tested before hasMoreElements(). After remove and put change the map, the
        // enumeration over its key set is therefore not advanced again, and the loop ends at the
        // first match.
        while (!isMembershipServiceFound && ppgse.hasMoreElements()) {
            Object ppgsid = ppgse.nextElement();
            if (ppgsid.equals(PeerGroup.membershipClassID)) {
                msmia = createPasswdMembershipService(ppgia);
                ppgsh.remove(ppgsid);
                ppgsh.put(PeerGroup.membershipClassID, msmia);
                isMembershipServiceFound = true;
                // The edited parameter document is written back into the advertisement before the
                // spec ID is chosen.
                mpgmia.setParam((Element) mpgpa.getDocument(new MimeMediaType("text/xml")));
                // JXTA 2.5 hands out the impl of the password group it loaded last as the all-purpose
                // one; that group keeps the fixed id, as its loader finds an impl by class only
                if (!mpgmia.getModuleSpecID().equals(
                        PeerGroup.allPurposePeerGroupSpecID)
                        && !mpgmia.getModuleSpecID().toString().endsWith("000000010406")) {
                    mpgmia.setModuleSpecID(IDFactory.newModuleSpecID(mpgmia
                            .getModuleSpecID().getBaseClass()));
                } else {
                    ID passwdGrpModSpecID = ID.nullID;
                    URI uri;
                    try {
                        // The URI is built only from string literals. If it cannot be built, the
                        // error is logged and ID.nullID is left for the cast below.
                        uri = new URI("urn", "jxta:uuid-" + "DeadBeef"
                                + "DeafBabaFeedBabe" + "000000010406", "");
                        passwdGrpModSpecID = IDFactory.fromURI(uri);
                    }
                    catch (URISyntaxException e) {
                        Logger.error(this, e);
                    }
                    mpgmia
                            .setModuleSpecID((ModuleSpecID) passwdGrpModSpecID);
                }
                isMembershipServiceFound = true;
            }
        }
        return mpgmia;
    }

    /**
     * Builds a new implementation advertisement for the password membership service, copying
     * compatibility, URI and provider from miadv so they match the parent's implementation. The
     * class is looked up by name once and cached in the static passwdMembershipClass; a missing
     * class surfaces as NoClassDefFoundError.
     */
    private ModuleImplAdvertisement createPasswdMembershipService(ModuleImplAdvertisement miadv) {

        // Create and initialize a ModuleImplAdv
        ModuleImplAdvertisement mia = (ModuleImplAdvertisement) AdvertisementFactory
                .newAdvertisement(ModuleImplAdvertisement.getAdvertisementType());

        mia.setModuleSpecID(PasswdMembershipService.passwordMembershipSpecID);

        Class c = passwdMembershipClass;
        if (c == null) {
            try {
                c = Class
                        .forName("net.jxta.impl.membership.passwd.PasswdMembershipService");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            passwdMembershipClass = c;
        }

        mia.setCode(c.getName());
        mia.setDescription("MIAPMS");
        mia.setCompat(miadv.getCompat());
        mia.setUri(miadv.getUri());
        mia.setProvider(miadv.getProvider());

        return mia;
    }

    /**
     * Create a new <code>PeerGroupAdvertisement</code> for a given domain
     * information.
     * 
     * @param miadv
     *            <code>ModuleImplAdvertisement</code> that describes the
     *            Membership service of the peer group being created.
     * @param peerGroupID
     *            the unique id associated with the peer group.
     * 
     * @return a new <code>PeerGroupAdvertisement</code> for the domain
     *         information.
     * 
     * @throws Exception
     */
    private PeerGroupAdvertisement create(ModuleImplAdvertisement miadv,
            PeerGroupID peerGroupID) throws Exception {

        // Requires domainInfo to be set, since the group name, description and login all come from
        // it.
        PeerGroupAdvertisement pga = (PeerGroupAdvertisement) AdvertisementFactory
                .newAdvertisement(PeerGroupAdvertisement
                        .getAdvertisementType());

        pga.setPeerGroupID(peerGroupID);
        // pick name
        pga.setName(domainInfo.getName());

        // add description.
        pga.setDescription(describe(domainInfo));
        // The description is the output of describe(), so the encrypted principal and password are
        // published inside the group advertisement; getInfo() parses a description in this format.
        pga.setModuleSpecID(miadv.getModuleSpecID());

        // Add the membership service
        StructuredTextDocument loginAndPasswd = (StructuredTextDocument) StructuredDocumentFactory
                .newStructuredDocument(new MimeMediaType("text/xml"), "Parm");

        // The login value is the principal, a colon, the makePsswd form of the password and a
        // trailing colon. For principal user1 it reads "user1:", then the encoded password, then
        // ":".
        StringBuffer lap = new StringBuffer(128);
        lap.append(domainInfo.getPrincipal()).append(":");
        lap.append(PasswdMembershipService.makePsswd(String
                .valueOf(domainInfo.getPassword()))).append(":");
        TextElement loginElement = loginAndPasswd
                .createElement("login", lap.toString());
        loginAndPasswd.appendChild(loginElement);
        // Stored under the membership class ID, the same key that create() used for the password
        // membership implementation in the module parameters.
        pga.putServiceParam(PeerGroup.membershipClassID, loginAndPasswd);
        Logger.trace(this, new StringBuffer("DADV's created: ")
                .append(pga.getName()).toString());
        return pga;
    }

    /**
     * Publishes the group advertisement into the parent's discovery cache, then applies for
     * membership with a null credential document. It joins once completeAuth() has set the
     * identity and password. shred() is called on domainInfo on both the failing and the
     * succeeding path; the method either returns true or rethrows the failure.
     */
    protected boolean sign() throws Exception {

        TLErrMessage.throwNullPointerException(domainInfo);
        DiscoveryService rds =
                parentDomain.getPeerGroup().getDiscoveryService();

        PeerGroupAdvertisement pga = peerGroup.getPeerGroupAdvertisement();
        rds.publish(pga, DiscoveryService.DEFAULT_LIFETIME, 1209600000L);
        rds.remotePublish(pga, 1209600000L);
        Logger.trace(this, new StringBuffer("Join to: ")
                .append(peerGroup.getPeerGroupName()).toString());

        StructuredDocument creds = null;
        try {
            AuthenticationCredential authCred = new AuthenticationCredential(
                    peerGroup, null, creds);
            MembershipService membershipService =
                    peerGroup.getMembershipService();
            Authenticator auth = membershipService.apply(authCred);

            completeAuth(auth);
            // An authenticator that is not ready is only logged. join() is still attempted, and
            // any exception it raises goes through the catch below.
            if (!auth.isReadyForJoin()) {
                Logger.error(this, "Failure in authentication.");
                Logger.error(this,
                        "Group was not joined. Does not know how to complete authenticator");
            }
            membershipService.join(auth);
        }
        catch (Exception e) {
            domainInfo.shred();
            Logger.error(this, e);
            throw e;
        }

        domainInfo.shred();
        Logger.trace(this, new StringBuffer("Joined to: ")
                .append(getName()).append("|").append(this).toString());
        return true;

    }

    /**
     * Complete the authentication for a given <code>Authenticator</code>.
     * 
     * @param auth
     *            <code>Authenticator</code> object.
     * 
     * @throws Exception
     */
    private void completeAuth(Authenticator auth) throws Exception {

        // Collects the public methods whose names start with setAuth, kept in ascending name order
        // by insertion, so that setAuth1Identity is invoked before setAuth2_Password. For example,
        // if getMethods() yields setAuth2_Password and then setAuth1Identity, the second sorts
        // below the first because '1' precedes '2', and it is inserted at index 0. Other setAuth
        // methods are collected but never invoked.
        Vector authMethods = new Vector();

        Method[] methods = auth.getClass().getMethods();

        for (int eachMethod = 0; eachMethod < methods.length; eachMethod++) {
            if (!methods[eachMethod].getName().startsWith("setAuth")
                    || !Modifier.isPublic(methods[eachMethod].getModifiers())) {
                continue;
            }
            int insertHere = -1;
            // The loop runs up to size() inclusive, so insertHere is always set: at the first
            // element whose name is greater than or equal to the new one, or at the end of the
            // list.
            for (int doInsert = 0; doInsert <= authMethods.size(); doInsert++) {
                if (doInsert == authMethods.size()) {
                    insertHere = doInsert;
                    break;
                } else if (methods[eachMethod].getName().compareTo(
                        ((Method) authMethods.elementAt(doInsert)).getName()) <= 0) {
                    insertHere = doInsert;
                    break;
                }
            }
            if ((-1 != insertHere)) {
                authMethods.insertElementAt(methods[eachMethod], insertHere);
            }
        }
        // Each array is the argument list for one reflective call, holding the principal or the
        // password as a single String.
        Object[] authId = { String.valueOf(domainInfo.getPrincipal()) };
        Object[] authPasswd = { String.valueOf(domainInfo.getPassword()) };
        for (int eachAuthMethod = 0; eachAuthMethod < authMethods.size(); eachAuthMethod++) {
            Method doingMethod = (Method) authMethods.elementAt(eachAuthMethod);
            if (doingMethod.getName().equals("setAuth1Identity")) {
                doingMethod.invoke(auth, authId);
            } else if (doingMethod.getName().equals("setAuth2_Password")) {
                doingMethod.invoke(auth, authPasswd);
            }
        }
    }

    /**
     * Return the implementation of the current domain.
     * 
     * @return the {@code PeerGroup} of the current domain.
     */
    public PeerGroup getPeerGroup() {
        return peerGroup;
    }

    /**
     * Return the result of the domain joining operation.
     * 
     * @return {@code true} if the domain has been joined.
     */
    public boolean isJoined() {
        return isJoined;
    }

    /**
     * Without a group, the TLErrMessage helper is called first, and the second check returns false
     * if that call comes back. A group without a rendezvous service also reports false.
     */
    public boolean isConnectedToRendezVous() {

        if (peerGroup == null) {
            TLErrMessage.throwIllegalStateException();
        }

        if (peerGroup != null) {
            RendezVousService rs = peerGroup.getRendezVousService();
            return ((rs != null) ? rs.isConnectedToRendezVous() : false);
        }
        return false;
    }

    /**
     * Resigns the current member in the domain.
     * 
     * @return true if resignation succeded. In any other cases false will be
     *         returned.
     */
    public boolean resign() {

        Logger.trace(this, new StringBuffer("resign() of ")
                .append(getName()).append("|").append(this).toString());

        // A domain that is not joined or holds no group returns false without changes; destruct()
        // takes that as its cue to release the group itself.
        if (peerGroup == null || !isJoined) {
            return false;
        }
        // The reference check applies only to a joined domain, so derived domains must be
        // destructed before their parent resigns.
        if (ref_counter > 0) {
            Logger.error(this, new StringBuffer("DRC == ")
                    .append(ref_counter).append(" | MUST BE == 0").toString());
            throw new RuntimeException(DRC_ERROR);
        }

        // Listeners are removed first so no further events reach this object while it leaves.
        // Rendezvous connections are then dropped, the membership is resigned, and the group
        // reference is released.
        try {
            if (peerGroup.getRendezVousService() != null) {

                peerGroup.getRendezVousService().removeListener(this);

            }
            if (peerGroup.getDiscoveryService() != null) {

                peerGroup.getDiscoveryService().removeDiscoveryListener(this);

            }

            disconnect(this);

            peerGroup.getMembershipService().resign();
            // A RuntimeException from unref() is only logged, so the fields are still cleared and
            // true is returned.
            try {
                peerGroup.unref();
            }
            catch (RuntimeException e1) {
                Logger.warning(this, e1.getMessage());
            }
            peerGroup = null;
            isJoined = false;
            return true;
        }
        catch (Exception e) {
            Logger.error(this, e);
        }
        return false;
    }

    /**
     * Flushes the domain info from the local cache.
     * 
     * @throws IOException
     *             Throws if I/O error occurred.
     */
    public void flush() throws IOException {

        // Refuses to run without a group or while derived domains count on this one, before
        // anything is flushed.
        if (peerGroup == null) {
            TLErrMessage.throwIllegalStateException(peerGroup);
        }
        if (ref_counter > 0) {
            throw new RuntimeException(DRC_ERROR);
        }
        DiscoveryService ds = peerGroup.getDiscoveryService();
        // A null id flushes every advertisement of the given type from this group's local cache;
        // peer, group and plain advertisements are cleared in turn.
        ds.flushAdvertisements(null, DiscoveryService.PEER);
        ds.flushAdvertisements(null, DiscoveryService.GROUP);
        ds.flushAdvertisements(null, DiscoveryService.ADV);

        // The cloned advertisement and the parent's discovery service are taken before destruct(),
        // because destruct() clears parentDomain and may clear peerGroup. The group advertisement
        // is then removed from the parent's cache.
        Advertisement pga = peerGroup.getPeerGroupAdvertisement().clone();
        ds = parentDomain.getPeerGroup().getDiscoveryService();
        destruct();
        ds.flushAdvertisement(pga);
    }

    /**
     * Produces the group description: the Base64-encoded public key of a DH exchange, a ';', and
     * the Base64 DES ciphertext of the principal, ';' and the password. The DES key comes from
     * generateSecret after two doPhase calls, and getInfo() performs the matching steps on the
     * reading side. For principal user1 and password pw, the encrypted text is user1;pw.
     */
    protected static String describe(DomainInfo domainInfo) throws Exception {

        DHKeyExchange keyExchange = DHKeyExchange.valueOf(DHKeyExchange.getEPK());
        keyExchange.doPhase(true);

        byte[] epk = keyExchange.getEncodedPublicKey();
        StringBuffer si = new StringBuffer(Base64.encodeBase64(epk));

        keyExchange.doPhase(true);

        SecretKey secretKey = keyExchange.generateSecret("DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        StringBuffer pp = new StringBuffer(128);
        pp.append(domainInfo.getPrincipal()).append(";")
                .append(domainInfo.getPassword());

        // getBytes() here and new String() in getInfo() both use the platform default charset.
        byte[] ciphertext = cipher.doFinal(pp.toString().getBytes());
        String cipherpp = Base64.encodeBase64(ciphertext);

        si.append(';').append(cipherpp);

        return si.toString();
    }

    /**
     * Splits at the first ';' into the encoded public key and the ciphertext, then rebuilds a DES
     * key through its own DH exchange and decrypts. A description without ';' leaves data with one
     * element, and reading data[1] then throws ArrayIndexOutOfBoundsException.
     */
    protected static DomainInfo getInfo(String name, String desc) throws Exception {

        String[] data = desc.split(";", 2);

        byte[] epk = Base64.decodeBase64(data[0]);

        DHKeyExchange keyExchange = new DHKeyExchange(DHKeyExchange.newEPKRandom());
        keyExchange.initDhPublicKey(epk);
        keyExchange.doPhase(true);

        keyExchange.doPhase(true);

        SecretKey secretKey = keyExchange.generateSecret("DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        byte[] ciphertext = Base64.decodeBase64(data[1]);
        byte[] recovered = cipher.doFinal(ciphertext);
        String di = new String(recovered);

        // principal and password; the password may itself contain ';' or be empty
        String[] d = di.split(";", 2);

        // Decrypted text user1;p;w yields principal user1 and password p;w, while user1; yields an
        // empty password, because split with a positive limit keeps the trailing empty string.
        return new DomainInfo(name, d[0].toCharArray(), d[1].toCharArray(), null);
    }

    /**
     * Listeners are accepted only while a group is held. The list is created on first use, and a
     * listener already present is refused with false, so each is notified once per event. All
     * register and unregister methods synchronize on this object.
     */
    public synchronized boolean register(IRendezVousListener listener) {
        if (listener == null || peerGroup == null) {
            return false;
        }
        Logger.trace(this, new StringBuffer(
                "Register RendezVous listener within: ").append(getName())
                .toString());

        if (rendezvousListeners == null) {
            rendezvousListeners = new Vector(1);
        }
        if (rendezvousListeners.contains(listener)) {
            return false;
        }
        return rendezvousListeners.add(listener);
    }

    /**
     * Returns false when no group is held, no list exists yet, or the listener was never added.
     */
    public synchronized boolean unregister(IRendezVousListener listener) {

        if (listener == null || peerGroup == null ||
                 rendezvousListeners == null) {
            return false;
        }
        Logger.trace(this, new StringBuffer(
                "Unregister RendezVous listener within: ").append(getName())
                .toString());
        return rendezvousListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rendezvousEvent(RendezvousEvent event) {

        Logger.trace(this, new StringBuffer("RendezVous Event: == ")
                .append(event).append("| within: ").append(getName())
                .toString());

        if (rendezvousListeners == null) {
            return;
        }
        Logger.trace(this, new StringBuffer(
                "N Listeners to handle event: ").append(
                        rendezvousListeners.size()).toString());

        // Only event types listed in RendezVousEvent.SUPER_EVENTS are forwarded, each wrapped in a
        // new RendezVousEvent naming this domain; other types are dropped after logging.
        int re = event.getType();
        // Dispatch iterates over a copy, so a listener may register or unregister during handle()
        // without disturbing the loop. A listener that throws is logged, and the remaining
        // listeners still run.
        Vector rdvlst = new Vector(rendezvousListeners);
        int NE = RendezVousEvent.SUPER_EVENTS.length;

        for (int i = 0; i < NE; ++i) {
            if (re == RendezVousEvent.SUPER_EVENTS[i]) {
                IRendezVousListener listener = null;

                for (int j = 0; j < rdvlst.size(); ++j) {
                    try {
                        listener = (IRendezVousListener) rdvlst.get(j);
                        Logger.trace(this, new StringBuffer(
                                "Handle RDV EVENT|BY: ")
                                .append(re).append("|").append(listener)
                                .toString());
                        listener.handle(new RendezVousEvent(this, re));
                    }
                    catch (Exception e) {
                        Logger.error(this, e);
                    }
                }
                // A type can match only once, so the scan stops after the first dispatch.
                return;
            }
        }
    }

    public synchronized boolean register(IDiscoveryListener listener) {

        if (listener == null || peerGroup == null) {
            return false;
        }
        Logger.trace(this, new StringBuffer(
                "Register Discovery listener within: ")
                .append(getName()).toString());

        if (discoveryListeners == null) {
            discoveryListeners = new Vector(1);
        }
        if (discoveryListeners.contains(listener)) {
            return false;
        }
        return discoveryListeners.add(listener);
    }

    public synchronized boolean unregister(IDiscoveryListener listener) {

        if (listener == null || peerGroup == null ||
                null == discoveryListeners) {
            return false;
        }
        Logger.trace(this, new StringBuffer(
                "Unregister Discovery listener within: ").append(getName())
                .toString());
        return discoveryListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void discoveryEvent(DiscoveryEvent event) {

        Logger.trace(this, new StringBuffer("Discovery EventID: ")
                .append(event.getQueryID()).append(", within: ")
                .append(getName()).toString());

        if (discoveryListeners == null) {
            return;
        }
        IDiscoveryListener listener = null;
        // The list is copied for the same reason as in rendezvousEvent(); an exception from one
        // listener does not stop the others.
        Vector dsclst = new Vector(discoveryListeners);

        for (int j = 0; j < dsclst.size(); ++j) {
            try {
                listener = (IDiscoveryListener) dsclst.get(j);
                Logger.trace(this, new StringBuffer(
                        "Handle Discovery event by: ").append(listener)
                                .toString());
                // Each listener receives the advertisement enumeration from its own
                // getAdvertisements() call on the response, not the event itself.
                listener.handle(event.getResponse().getAdvertisements());
            }
            catch (Exception e) {
                Logger.error(this, e);
            }
        }

    }

    /**
     * Applies the same rules as the other register methods, to domainStateListeners.
     */
    public synchronized boolean register(IDomainStateListener listener){

        if(listener == null || peerGroup == null)
            return false;

        Logger.trace(this, new StringBuffer("Register Domain state listener within: ").append(getName()).toString());
        if(domainStateListeners == null)
            domainStateListeners = new Vector(1);

        if(domainStateListeners.contains(listener))
            return false;

        return domainStateListeners.add(listener);
    }

    public synchronized boolean unregister(IDomainStateListener listener){

        if(listener == null || peerGroup == null || domainStateListeners == null)
            return false;

        Logger.trace(this, new StringBuffer("Unregister domain state listener within: ").append(getName()).toString());
        return domainStateListeners.remove(listener);
    }

    protected void stateEvent(DomainStateEvent event){

        Logger.trace(this, new StringBuffer("Domain state event: ")
                .append(event.getState()).append(", within: ")
                .append(getName()).toString());

        // state 1 means enabled
        this.isEnabled = (event.getState() == DomainStateEvent.ENABLED) ? true : false;

        // isEnabled is updated even when no listener is registered, and any state other than
        // ENABLED counts as disabled.
        if(domainStateListeners == null)
            return;

        IDomainStateListener listener = null;
        Vector dstlst = new Vector(domainStateListeners);

        for(int j = 0; j < dstlst.size(); ++j){
            try{
                listener = (IDomainStateListener) dstlst.get(j);
                Logger.trace(this, new StringBuffer("Handle Domain state Event|By: ")
                            .append(event.getState()).append(listener).toString());
                listener.handle(event);
            }
            catch(Exception e){
                Logger.error(this, e);
            }
        }
    }

    /**
     * These two hooks only log; they change no domain state.
     */
    public void disconnected(PeerID peerID) {

        Logger.trace(this, new StringBuffer("Rdv's disconnected: ").append(
                peerID).toString());

    }
    
    public void discovered(Advertisement adv) {

        Logger.trace(this, new StringBuffer("Rdv's discovered: ").append(
                adv).toString());

    }


    public DomainInfo getInfo() {

        return domainInfo;
    }

    /**
     * Reads through domainInfo, so domainInfo must be set, including in the traces of destruct()
     * and resign().
     */
    public String getName() {

        return domainInfo.getName();
    }

    /**
     * Drops every rendezvous connection of this group and then notifies state listeners with
     * DISABLED, which also clears isEnabled. Without a group it only logs a warning.
     */
    public void disconnectFromRendezVous() {

        if (peerGroup == null) {
            Logger.warning(this, new StringBuffer("PeerGroup: ").append(
                    peerGroup).toString());
            return;
        }
        Logger.trace(this, new StringBuffer(
                "{ disconnectFromRendezVous() of ").append(getName())
                .toString());

        disconnect(this);

        // state 0 means disabled
        stateEvent(new DomainStateEvent(this, DomainStateEvent.DISABLED));

        Logger.trace(this, new StringBuffer(
                "} disconnectFromRendezVous() of ").append(getName())
                .toString());

    }

    /**
     * Static so that destruct(), resign() and disconnectFromRendezVous() can share it. It
     * disconnects from each rendezvous peer the group reports as connected and then logs whether
     * any connection remains. A null domain, or one without a group, is only logged. domainClass
     * caches the Class used as the log source and is loaded by name on first use.
     */
    public static void disconnect(IDomain domain) {

        RendezVousService rdvSvc = null;

        if(domain == null || domain.getPeerGroup() == null){

            Class c = domainClass;
            if (c == null) {
                try {
                    c = Class.forName("com.belmemex.p2ptl.domain.Domain");
                }
                catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                domainClass = c;
            }
            Logger.warning(c, new StringBuffer("Domain: ").append(
                    domain).toString());

            return;
        }

        if ((rdvSvc = domain.getPeerGroup().getRendezVousService()) == null) {
            return;
        }

        PeerID peerID = null;
        Enumeration rdvs = rdvSvc.getConnectedRendezVous();

        while (rdvs.hasMoreElements()) {

            peerID = (PeerID) rdvs.nextElement();

            rdvSvc.disconnectFromRendezVous(peerID);

            Class c = domainClass;
            if (c == null) {
                try {
                    c = Class.forName("com.belmemex.p2ptl.domain.Domain");
                }
                catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                domainClass = c;
            }
            Logger.trace(c, new StringBuffer(
                    "Domains's disconnected from RDV: ").append(peerID)
                    .toString());
        }

        Class c = domainClass;
        if (c == null) {
            try {
                c = Class.forName("com.belmemex.p2ptl.domain.Domain");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            domainClass = c;
        }
        Logger.trace(c,
                new StringBuffer("Connection to RDV within: ")
                        .append(domain.getName()).append("|")
                        .append(rdvSvc.isConnectedToRendezVous()).toString());
    }

    /**
     * Connects this group to the rendezvous peers the net peer domain is currently connected to.
     * Each peer ID is resolved to a peer advertisement through DiscoveryUtils; peers with no
     * advertisement are skipped, and an IOException for one peer is logged without stopping the
     * rest. If the net peer domain has no connected rendezvous, nothing is connected.
     */
    public void connectToRendezVous() {

        if (peerGroup == null) {
            Logger.warning(this, new StringBuffer("Domain: ").append(
                    peerGroup).toString());
            return;
        }
        Logger.trace(this, new StringBuffer(
                "{ connectToRendezVous() within ")
                .append(getName()).toString());

        PeerGroup netPg = TransportLayer.getInstance().getNetPeerDomain()
                .getPeerGroup();

        RendezVousService rdvSvc = peerGroup.getRendezVousService();

        PeerID peerID = null;
        PeerAdvertisement padv = null;
        Enumeration rdvs = netPg.getRendezVousService()
                .getConnectedRendezVous();

        while (rdvs.hasMoreElements()) {

            peerID = (PeerID) rdvs.nextElement();

            padv = DiscoveryUtils.discover(TransportLayer.getInstance().getNetPeerDomain(), peerID);

            if (padv != null) {
                try {
                    rdvSvc.connectToRendezVous(padv);
                }
                catch (IOException e) {
                    Logger.error(this, e);
                }
            }
        }

        Logger.trace(this, new StringBuffer(
                "} connectToRendezVous(), status: ")
                .append(isConnectedToRendezVous()).toString());

    }

	 /**
     * Return whether the domain is enabled.
     * 
     * @return {@code true} if the domain is enabled.
     */
    public boolean isEnabled(){

        return isEnabled;
    }

    protected PeerGroup peerGroup = null;
    protected IDomain parentDomain = null;
    protected DomainInfo domainInfo = null;
    /**
     * Number of live derived domains built on this one: raised by the deriving constructor,
     * lowered in the child's destruct(), and checked by destruct(), resign() and flush().
     */
    protected volatile int ref_counter = 0;
    protected volatile boolean isJoined = false;
    /**
     * Starts true and changes only through stateEvent().
     */
    protected volatile boolean isEnabled = true;
    /**
     * Set by destruct() and cleared again by create().
     */
    protected volatile boolean isDestructed = false;
    /**
     * Shared by all domains: each constructor adds the new object, create() re-adds it if missing,
     * and destruct() removes it.
     */
    protected static Vector instances = new Vector(5);
    /**
     * Created lazily by the register methods and emptied, but not set to null, by destruct().
     */
    private volatile Vector discoveryListeners = null;
    private volatile Vector rendezvousListeners = null;
    private volatile Vector domainStateListeners = null;
    /**
     * Assigned only when create() builds a new group from a null advertisement.
     */
    protected ModuleImplAdvertisement moduleImplAdv = null;
    private static final String DRC_ERROR =
            "Domain must not have references to a derived domain";

    /**
     * Class objects cached on first lookup: passwdMembershipClass by
     * createPasswdMembershipService(), and domainClass by disconnect() for logging.
     */
    static Class passwdMembershipClass, domainClass;

}
