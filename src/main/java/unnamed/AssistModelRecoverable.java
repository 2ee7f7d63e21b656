package unnamed;

public interface AssistModelRecoverable {

    /**
     * Set always Recover
     *
     * @param alwaysRecoverAssistModel indicate whether or not always Recover assist-model
     */
    void setAlwaysRecoverAssistModel(boolean alwaysRecoverAssistModel);

    /**
     * @return Whether or not always recover the assist-model
     */
    boolean isAlwaysRecoverAssistModel();

    /**
     * Set Always Recover only if it has not been set yet.
     *
     * @param alwaysRecoverAssistModel indicate whether or not always Recover assist-model
     */
    void setAlwaysRecoverAssistModelIfNotSet(boolean alwaysRecoverAssistModel);
}
