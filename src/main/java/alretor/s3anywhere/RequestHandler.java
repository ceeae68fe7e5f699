/*
 * Callback contract for code that consumes each TransferRequest passed to handle.
 */
package alretor.s3anywhere;

public interface RequestHandler {

        public void handle(TransferRequest entry);

}
