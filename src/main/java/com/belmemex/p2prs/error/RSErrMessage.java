package com.belmemex.p2prs.error;

import com.belmemex.icelog.Logger;

/**
 *
 * Utility para estandarizar las excepciones
 * Generadas por el RS
 *
 */
public final class RSErrMessage {

    /**
     * PeerId nulo o 'invalido'
     */
    public static final int INVALID_PEER_ID = 0;

    /**
     * Fallo al inicializar un objeto
     */
    public static final int INVALID_OBJINIT = 1;
    /**
     * Uso incorrecto de una sentencia - Método
     */
    public static final int INVALID_STMTUSAGE = 2;

    /**
     * Uso invalido del identificador del peer
     */
    public static final int UNKNOWN_PEER_ID = 3;

    /**
     * Fallo al crear el directorio de IO
     *
     */
    public static final int FAILED_MK_IODIR = 4;

    /**
     * El archivo ya existe
     */
    public static final int FILE_ALR_EXISTS = 5;

    /**
     * Invalid Data size
     */
    public static final int INVALID_DATALEN = 6;

    /**
     * AUn no se han registrado peers
     */
    public static final int NO_ADDRESSEES = 7;

    /**
     * Mensaje invalido
     */
    public static final int INVALID_MESSAGE = 8;

    /**
     * Ya existe en cola
     */
    public static final int RUID_EXISTS_INQ = 9;

    /**
     * Estado invalido
     */
    public static final int INVALID_STATERS = 10;

    /**
     * No hay nada que procesar
     */
    public static final int NOTHING_PROCESS = 11;

    /**
     * Uso de objeto nulo
     */
    public static final int NULL_POINTER = 12;

    /**
     * No se pudo crear el RSIH
     */
    public static final int FAILED_MK_RSIH = 13;

    public static final int PEER_REG_REFUSED = 14;

    /**
     * Invalid event for state
     */
    public static final int INVALID_EVENT = 15;

    /**
     * Devuelve el mensaje de error respectivo
     *
     * @param err el codigo de error
     */
    public static final String getMessage(int err) {
        // Codes index ERR_MESSAGE directly, so each constant must equal the position of its text.
        // A code at or past the table length is logged and yields an empty string instead of
        // throwing.
        if (err < ERR_MESSAGE.length) {
            return ERR_MESSAGE[err];
        } else {
            Logger.error(getLogClass(), "Unknown error code");
            return "";
        }
    }

    /**
     * Lanza una excepcion de null pointer
     */
    public static final void throwNullPointerException() {
        throw new NullPointerException(ERR_MESSAGE[NULL_POINTER]);
    }


    /**
     * @param o el objeto a checkear si es nulo
     * @throws NullPointerException si el objeto es nulo
     */
    public static final void throwNullPointerException(Object o) {
        if (o == null) {
            throw new NullPointerException(ERR_MESSAGE[NULL_POINTER]);
        }
    }

    /**
     * Lanza una excepcion de runtime
     *
     * @param errorCode el codigo de error
     */
    public static final void throwRuntimeException(int errorCode) {
        // A code past the table still throws, but with no message; the bad code is only logged as
        // a warning.
        if (errorCode < ERR_MESSAGE.length) {
            throw new RuntimeException(ERR_MESSAGE[errorCode]);
        } else {
            Logger.warning("Invalid runtime exception message");
            throw new RuntimeException();
        }
    }

    /**
     * Lanza una excepcion de estado illegal
     *
     */
    public static final void throwIllegalStateException() {
        // Both overloads reuse the INVALID_EVENT text, so every IllegalStateException raised here
        // reads the same.
        throw new IllegalStateException(ERR_MESSAGE[INVALID_EVENT]);
    }


    /**
     * @param o el objeto a checkear si es nulo
     * @throws IllegalStateException si el objeto es nulo
     */
    public static final void throwIllegalStateException(Object o) {
        if (o == null) {
            throw new IllegalStateException(ERR_MESSAGE[INVALID_EVENT]);
        }
    }



    /**
     * Static utility; never instantiated.
     */
    private RSErrMessage() {
    }

    /**
     * Entry N is the text for code N, so inserting or reordering entries shifts the message of
     * every later constant. For example, INVALID_STATERS (10) maps to "Replication system not
     * initialized".
     */
    private static final String ERR_MESSAGE[] = {
            "Invalid Peer ID",
            "Object initialization failed",
            "Invalid Statement usage",
            "Unknown Peer identifier",
            "Cannot create directory for replication data",
            "File already exists",
            "Invalid data",
            "No addressees to comunicate",
            "Invalid message",
            "RUID already exists in inbound queue",
            "Replication system not initialized",
            "Nothing to process",
            "Illegal uses of the null object",
            "Cannot create RSIH",
            "Registration refused",
            "Object state is not valid for such event"
    };
    private static Class logClass;

    private static Class getLogClass() {
        // Looked up once and cached. The lookup names this same class, so its failure is turned
        // into an Error rather than a checked exception.
        if (logClass == null) {
            try {
                logClass = Class.forName("com.belmemex.p2prs.error.RSErrMessage");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        return logClass;
    }
}
