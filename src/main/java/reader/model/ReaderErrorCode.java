/*
 * The common contract for error enums: each exposes one integer code. CardReaderError implements
 * it.
 */
package reader.model;

public interface ReaderErrorCode {
    int getErrorCode();
}
