package com.tellalix.chipdnamobile;

/*
 * This class is an Action for the WisePad state machine, identified by its type.
 */
class WisePadAction {

    /**
     * The type of this action
     *
     */
    private WisePadActionType actionType;

    /**
     * Constructor
     * @param actType the type of this action
     */
    WisePadAction(WisePadActionType actType){
        // The type is fixed at construction, with no setter, so an action's type never changes
        // after it is created; a null type is stored as given.
        actionType = actType;
    }

    /**
     *
     * @return actionType
     */
    WisePadActionType getActionType() {
        return actionType;
    }


    /**
     * The types an action can have
     *
     */
    enum WisePadActionType {
        /**
         * Constants are listed in declaration order, so ordinal() and values() follow this order;
         * inserting or reordering entries shifts their ordinals.
         */
        WisePadActionIdle,
        WisePadActionTerminate,
        WisePadActionInitialiseComms,
        WisePadActionDisplayPrompt,
        WisePadActionStartingConfiguration,
        WisePadActionCheckConfiguration,
        WisePadActionUpdateConfiguration,
        WisePadActionStartingTransaction,
        WisePadActionPromptForCard,
        WisePadActionProcessApproval,
        WisePadActionProcessDeclined,
        WisePadActionProcessMagstripeTransaction,
        WisePadActionVoidTransaction,
        WisePadActionDataToServer,
        WisePadActionOfflineNotification,
        WisePadActionDeferredAuthorizationNotification,
        WisePadActionProcessDeferredAuth,
        WisePadActionMultiPacketResponse

    }
}
