package app.upload;

/**
 * A transformer interface for transforming content.
 *
 */
public interface Transformer {

    /**
     * Transforms the given object.
     * 
     * @param buffer the object to transform.
     * @return the transformed object.
     */
    Object transform(Object buffer);

    /**
     * Initializes the transformer.
     */
    void initialize();

    /**
     * Binds this transformer to a transfer controller.
     * @param fileController the binding controller.
     */
    void bind(TransferController fileController);

}
