package com.belmemex.p2prs.peer;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.security.SecurityUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocument;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLElement;
import net.jxta.protocol.PipeAdvertisement;

/**
 * La clase PeerInfo contiene informacion de un peer real	
 * representado
 * 
 */
public class PeerInfo {
    protected PeerInfo() {
    }
    
    /**
     * Crea una nueva instancia 
     * @param peerId el identificador del pid
     */
    public PeerInfo(String peerId) {
        super();
        // An empty id is rejected as if it were null, both with NullPointerException. The code is
        // a hash of the id bytes in the platform default charset.
        RSErrMessage.throwNullPointerException(peerId);
        RSErrMessage.throwNullPointerException(peerId.length() == 0 ? null : peerId);
        this.id = peerId;
        this.code = SecurityUtils.longHash(this.id.getBytes());
    }
    
    /**
     * Crea una nueva instancia
     * @param peerId el id como string
     * @param alive true si el peer está activo
     * @param avail si el peer esta disponible
     */
    public PeerInfo(String peerId, boolean alive, boolean avail) {
        super();
        RSErrMessage.throwNullPointerException(peerId);
        RSErrMessage.throwNullPointerException(peerId.length() == 0 ? null : peerId);
        this.id = peerId;
        this.alive = alive;
        this.available = avail;
        this.code = SecurityUtils.longHash(this.id.getBytes());
    }
    
    /**
     * Crea un nuevo PeerId
     * @param peerId el peerId
     * @param alive true si la maquina responde a ping
     * @param address la direccion primaria
     * @param avail true si el peer esta disponible
     */
    public PeerInfo(String peerId, boolean alive, String address,
            boolean avail) {
        super();
        RSErrMessage.throwNullPointerException(peerId);
        RSErrMessage.throwNullPointerException(peerId.length() == 0 ? null : peerId);
        this.id = peerId;
        this.alive = alive;
        this.address = address;
        this.available = avail;
        this.code = SecurityUtils.longHash(this.id.getBytes());
    }
    
    /**
     * @param aCode el codigo
     * @return un peer info
     */
    public static final PeerInfo valueOf(long aCode) {
        // Carries only a code; id, addresses and times stay at their defaults.
        PeerInfo r =  new PeerInfo();
        r.code = aCode;
        return r;
    }
    
    /** Get the code value 
     * @return var code
     */
    public long getCode() {
        return this.code;
    }
    
    /** Set the code value 
     * @param theCode the new code
     * @return el objeto con el codigo seteado
     */
    public PeerInfo setCode(long theCode) {
        this.code = theCode;
        // Refreshes the cached Long so getLCode() matches the new code.
        this.lcode = new Long(this.code);
        return this;
    }
    /** Get the available value 
     * @return var available
     */
    public boolean isAvailable() {
        return this.available;
    }
    
    /**
     * @return true si el objeto esta resuelto en el server
     */
    public boolean isServerResolved(){
        return this.serverAddress != null;
    }
    
    /**
     * Setea el identificador del peer
     * @param peerId el valor del id
     * @return el self con el id seteado
     */
    public PeerInfo setId(String peerId) {
        RSErrMessage.throwNullPointerException(peerId);
        RSErrMessage.throwNullPointerException(peerId.length() == 0 ? null : peerId);
        this.id = peerId;
        this.code = SecurityUtils.longHash(this.id.getBytes());
        // Refreshes the cached Long so getLCode() matches the new code.
        this.lcode = new Long(this.code);
        return this;
    }
    
    /** Get the id value 
     * @return var id
     */
    public String getId() {
        return this.id;
    }
    
    /** Get the alive value 
     * @return var alive
     */
    public boolean isAlive() {
        return this.alive;
    }
    
    /** Set the available value 
     * @param theAvailable the new available
     * 
     * @return el objeto con el available seteado
     */
    public PeerInfo setAvailable(boolean theAvailable) {
        // Going unavailable resets ack to 0; becoming available keeps the current count.
        if (!theAvailable) {
            this.ack = 0;
            Logger.trace(this, new StringBuffer("ACK's been reset: ").append(this.ack).toString());
        }
        this.available = theAvailable;
        return this;
    }
    
    /** Get the address value 
     * @return var address
     */
    public String getAddress() {
        return this.address;
    }
    
    /** Set the address value 
     * @param theAddress the new address
     * @return el objeto con la direccion seteada
     */
    public PeerInfo setAddress(String theAddress) {
        RSErrMessage.throwNullPointerException(theAddress);
        Logger.trace(this, new StringBuffer("setAddress() of ").append(theAddress).toString());
        // Null is rejected with NullPointerException; a new String instance is stored.
        this.address = new String(theAddress);
        return this;
    }
    
    /**
     * Pasa a string el peer info
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.code).append('|').append(this.id).append('|');
        sb.append(this.available).append('|').append(this.connectionTime);
        return sb.toString();
    }
    
    /** Get the serverAddress value
     * @return var serverAddress
     */
    public String getServerAddress() {
        return this.serverAddress;
    }
    
    /** Set the serverAddress value 
     * @param theServerAddress the new serverAddress
     * @return el objeto con el server address seteado
     */
    public PeerInfo setServerAddress(String theServerAddress) {
        this.serverAddress = theServerAddress;
        return this;
    }
    
    /**
     * Permite contar con el codigo en objeto long
     * 
     * @return codigo del objeto PeerInfo
     */
    public Long getLCode(){
        // Boxed lazily once and cached.
        if(this.lcode == null) {
            this.lcode = new Long(this.code);
        }
        return this.lcode;
    }
    
    /**
     * Checkea si esta vacio
     * @return true si el codigo es NULL_INFO
     * @see #NULL_INFO
     */
    public boolean isEmpty(){
        // True for infos whose code is 0, e.g. valueOf(NULL_INFO).
        return NULL_INFO == this.code;
    }
    
    /**
     * Entrega el tiempo de coneccion
     * @return el tiempo en milisegundos
     */
    public long getConnectionTime() {
        return this.connectionTime;
    }
    /**
     * Setea el tiempo de coneccion
     * @param connection_time el tiempo en milisegundos
     * @return el objeto con el valor seteado
     */
    public PeerInfo setConnectionTime(long connection_time) {
        this.connectionTime = connection_time;
        return this;
    }
    
    /**
     * Genera un dump del objeto
     * @return el objeto en formato Dump
     */
    public StringBuffer dump() {
        StringBuffer sb = new StringBuffer(256);
        sb.append("\nCODE:  ").append(this.code).append("\n");
        sb.append("\tID:    ").append(this.id).append("\n");
        sb.append("\tACK:   ").append(this.ack).append("\n");
        sb.append("\tALIVE: ").append(this.alive).append("\n");
        sb.append("\tAVAIL: ").append(this.available).append("\n");
        sb.append("\tCTIME: ").append(this.connectionTime).append("\n");
        sb.append("\tPADDR: ").append(this.address).append("\n");
        String tmp = "null";
        if(this.hostAddress != null) {
            tmp = this.hostAddress.getHostAddress();
        }
        sb.append("\tHADDR: ").append(tmp).append("\n");
        tmp = this.serverAddress;
        if(this.serverAddress != null){
            // The server address is parsed as a JXTA pipe advertisement XML document just to show
            // its name.
            tmp = getServerName(this.serverAddress);
        }
        sb.append("\tSADDR: ").append(tmp).append("\n");
        return sb;
    }
    
    /**
     * Uses JXTA Stuff to get the server Name. So the name is unique.
     * @param srvAddress the server address
     * @return el nombre del server desde JXTA
     */
    public static String getServerName(String srvAddress) {
        String srvName = null;
        StringReader advReader;
        StructuredDocument advDocument;
        PipeAdvertisement adv;
        // Only IOException is caught, and it gives null; other parse or cast failures propagate to
        // the caller.
        try{
            advReader = new StringReader( srvAddress );
            advDocument = StructuredDocumentFactory.newStructuredDocument(MimeMediaType.XMLUTF8,
                    advReader);
            adv = (PipeAdvertisement) AdvertisementFactory.newAdvertisement((XMLElement) advDocument);
            srvName = adv.getName();
        } catch (IOException ioe){
            Logger.error(getLogClass(), ioe);
        }
        return srvName;
    }
    
    /** Permite obtener la direccion host
     * @return la direccion host
     * @throws NullPointerException si la direccion no ha sido resuelta
     */
    public InetAddress getHostAddress() {
        // Throws NullPointerException until resolveHostAddress() or valueOf(String) has set the
        // address.
        RSErrMessage.throwNullPointerException(this.hostAddress);
        return this.hostAddress;
    }
    
    /**
     * Permite resolver la direccion host
     * @return el hostAddress resuelto
     * @throws UnknownHostException si no se puede obtener el nombre host
     */
    public InetAddress resolveHostAddress() throws UnknownHostException {
        // Resolved once from TLConfigurator and cached; later calls return the same address.
        if(this.hostAddress == null) {
            this.hostAddress = TLConfigurator.getHostAddress();
        }
        return this.hostAddress;
    }
    
    /**
     * Serializes the object as a String
     * @return 7 field String separated by ;
     */
    public String serialize() {
        
        // Field order must match valueOf(String). hostAddress must be set or resolved first,
        // otherwise this throws NullPointerException. A null id, address or serverAddress is
        // written as the text "null"; valueOf(String) reads a "null" address or server address
        // back as null. The server address goes last so a ';' in it survives parsing.
        StringBuffer sb = new StringBuffer(256);
        sb.append(id).append(';');
        sb.append(address).append(';');
        sb.append(hostAddress.getHostAddress()).append(';');
        sb.append(available).append(';');
        sb.append(onLineTime).append(';');
        sb.append(startTime).append(';');
        sb.append(serverAddress);
        
        return sb.toString();
    }
    
    /**
     * @param zpi la cadena de identificador
     * @return el peer info seteado a partir de la cadena
     */
    public static PeerInfo valueOf(String zpi) {
        // The limit of 7 keeps any ';' inside the last field: "a;b;h;true;5;7;x;y" splits into
        // seven parts with "x;y" as the server address. The first six fields must therefore hold
        // no ';'.
        String tmp[] = zpi.split(";",SERIALIZED_FIELDS);
        if( tmp.length != SERIALIZED_FIELDS )
            throw new IllegalArgumentException();
        // Built through the id constructor, so the code is rehashed from the id rather than read
        // from the string.
        PeerInfo peerInfo = new PeerInfo(tmp[0]);
        if (!"null".equals(tmp[1]))
            peerInfo.setAddress(tmp[1]);
        try{
            // An unresolvable host is only logged and leaves hostAddress null, so serialize() on
            // the result would then throw.
            peerInfo.hostAddress = InetAddress.getByName(tmp[2]);
        }catch (UnknownHostException uhe){
            Logger.error(getLogClass(), uhe);
        }
        // Boolean.valueOf gives true only for "true" in any letter case; anything else reads as
        // false. Non-numeric times throw NumberFormatException.
        peerInfo.setAvailable(Boolean.valueOf(tmp[3]).booleanValue());
        peerInfo.setOnlineTime(Long.valueOf(tmp[4]).longValue());
        peerInfo.setStartTime(Long.valueOf(tmp[5]).longValue());
        peerInfo.setServerAddress("null".equals(tmp[6]) ? null : tmp[6]);
        peerInfo.dump();
        Logger.trace(getLogClass(), "} valueOf()");
        return peerInfo;
    }
    
    /** Set the onLineTime value 
     * @param peerOnlineTime the new onLineTime
     */
    public PeerInfo setOnlineTime(long peerOnlineTime) {
        this.onLineTime = peerOnlineTime;
        return this;
    }
    /** Get the onLineTime value 
     * @return var onLineTime
     */
    public long getOnlineTime() {
        return this.onLineTime;
    }
    
    /** Set the startTime value 
     * @param peerStartTime the new startTime
     */
    public PeerInfo setStartTime(long peerStartTime) {
        this.startTime = peerStartTime;
        return this;
    }
    /** Get the startTime value 
     * @return var startTime
     */
    public long getStartTime() {
        return this.startTime;
    }
    
    /**
     * Checks if the representing objects are the same
     * @param obj the object to compare
     * @return true if both peers have the same code, otherwise the result of the object.equals 
     */
    public boolean equals(Object obj) {
        // Equality rests on the code alone, so two infos with different ids but the same hash
        // compare equal.
        if (obj instanceof PeerInfo) {
            return ((PeerInfo) obj).getCode() == this.code;
        }
        return super.equals(obj);
    }
    
    /**
     * Hashes the code, as equals compares it, so equal infos meet in hash maps and sets
     * @return the hash of the code
     */
    public int hashCode() {
        return (int) (this.code ^ (this.code >>> 32));
    }
    
    /**
     * Copies the content of the 'other' peer to the self
     * @param pi the object to copy
     */
    public void copy(PeerInfo pi) {
        // setId rehashes the code from pi's id. So pi must carry a non-empty id, and an info from
        // valueOf(long) has none. This object ends with pi's code only when pi's code came from
        // its id.
        setId(pi.id);
        this.alive = pi.alive;
        this.address = pi.address;
        this.startTime = pi.startTime;
        this.onLineTime = pi.onLineTime;
        this.hostAddress = pi.hostAddress;
        // Going through setAvailable, copying an unavailable peer also clears this object's ack
        // count; ack itself is never copied.
        setAvailable(pi.isAvailable());
        this.serverAddress = pi.serverAddress;
        
        // A default (30000 ms) connection time in pi counts as unset and keeps this object's own
        // value.
        if(pi.connectionTime != DEFAULT_CONNECTION_TIME){
            this.connectionTime = pi.connectionTime;
        }
    }
    
    /**
     * @return the number of system acks received
     */
    public int getAck() {
        return this.ack;
    }
    
    /**
     * Increments ACK's by 1
     */
    public void incAck() {
        // Logs only from the second ack on.
        this.ack++;
        if (this.ack > 1) {
            Logger.trace(this, new StringBuffer("ACK's INC: ").append(this.ack).toString());
        }
    }
    
    protected volatile int ack = 0;
    protected volatile String id = null, address = null, serverAddress = null;
    protected volatile InetAddress hostAddress = null;
    protected volatile boolean available = false, alive = true;
    protected volatile long code = 0l, connectionTime = DEFAULT_CONNECTION_TIME;
    protected volatile Long lcode = null;
    protected long onLineTime = 0l, startTime = 0l;
    /**
     * Peer info nulo
     */
    public final static long NULL_INFO = 0L;
    /**
     * Just a dummy peer info, obj.getCode().equals(DUMMY_INFO)
     */
    public final static long DUMMY_INFO = -1L;
    
    /** The number of serialized fields */
    protected final static int SERIALIZED_FIELDS = 7;
    /** The default connection time */
    private final static int DEFAULT_CONNECTION_TIME = 30000;
    
    private static Class logClass;
    
    private static Class getLogClass() {
        if (logClass == null) {
            try {
                logClass = Class.forName("com.belmemex.p2prs.peer.PeerInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        return logClass;
    }
}
