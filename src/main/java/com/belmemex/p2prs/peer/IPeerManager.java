package com.belmemex.p2prs.peer;

import java.util.Hashtable;

/**
 * Permite manejar informacion relativa a los peers
 * 
 *
 */
public interface IPeerManager {
    
    /**
     * Nombre de la tabla para obtener los peers
     */
    public static final String PEER_ADDRESS_TABLE_NAME = "RPEERADDRESS";
    
    /**
     * the peer code
     */
    public static final String PEER_CODE="PEER_CODE";
    
    /**
     * the peer identifier
     */
    public static final String PEER_ID="PEER_ID";
    
    /**
     * The alive flag
     */
    public static final String ALIVE="ALIVE";
    
    
    /**
     *  Resuelve la informacion del Peer.
     *  @param  searchCode el codigo del peer
     *  @return la informacion del peer
     */
    public PeerInfo authorize(long searchCode);
    
    /**
     * Agrega un peer.
     * @param thePeer el peer a agregar
     * @throws Exception si el parametro <tt>thePeer</tt> es null o su identificador no es valido
     */
    public void addPeer(PeerInfo thePeer)
    throws Exception;
    
    /**
     * Agrega un peer. 
     * @param thePeer el peer a agregar
     * @param fromRuid el primer ruid de las replicas definidas que se encolan para el peer
     * @throws Exception si el parametro <tt>thePeer</tt> es null o su identificador no es valido
     */
    public void addPeer(PeerInfo thePeer, long fromRuid)
    throws Exception;
    
    /**
     * Elimina un peer. El peer es identificado por medio del parametro. 
     * @param pi peer info
     * @return cantidad de peers eliminados (generalmente 1)
     */
    public int deletePeer(PeerInfo pi)
    throws java.lang.Exception;	
    
    /**
     * Devuelve la lista de peers. En cada una de las entradas se tiene
     * coleccion de peers con el mismo codigo.
     *@return Hashtable with known peers
     */
    public java.util.Hashtable getKnownPeers();	
    
    /**
     * Registra un peer en la red
     * @param theCode el codigo asignado al peer
     * @param isNewPeer true si el peer es nuevo
     */
    public void register(long theCode, boolean isNewPeer);
    
    /**     
     * @return true si existe algun peer disponible, false en caso contrario
     */
    public boolean existsAvailable();
    
    /** Permite obtener mi codigo		
     *@return long
     */
    public long getMyCode();
    
    /** Permite obtener mis informacion
     * @return el PeerId
     */
    public PeerInfo getMyInfo();
    
    /** Obtiene la informacion a partir de un codigo de peer 
     * @param thePeerId el codigo del peer
     * @return la informacion del peer
     */
    public PeerInfo getInfo(long thePeerId);
    
    /**
     * @param peer el peer a checkear
     * @return true if peer is valid false otherwise
     */
    public boolean exists(PeerInfo peer);
    
    /**
     * Set the autolist flag.
     * @param autoList the new value
     */
    public void setAutoList(boolean autoList);
    
    /**
     * @return if rs should autolist
     */
    public boolean isAutoList();
    
    
    /**
     * Compara dos topologias para ver si son iguales
     * @param topology la topologia a comparar
     * @return true si son iguales false si son distintas
     */
    public boolean equalNetworks(PeerInfo topology);  
    
    /**
     * Compara contra el tiempo total on line
     * @param value el peer a comparar
     * @return la diferencia de tiempos
     */
    public long compareTotalTime(PeerInfo value);
    
    /**
     * Agrega un manejador de PeerInfo. Si ya existe, entonces se ignora
     * @param theHandlers los manejadores a agregar
     * @return true si se agrego corectamente false en caso contrario
     */
    public boolean register(IPeerInfoHandler theHandlers);
    
    /**
     * Desregistra un manejador de peer info
     * @param theHandler
     * @return true si se desregistro false cuando no existia
     */
    public boolean unregister(IPeerInfoHandler theHandler);

}
