/*
 * A checked exception that carries only a message string, with no cause or code.
 */
package reader.protocol;

public class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }

}
