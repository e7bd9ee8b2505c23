/*
 * Holds a confirmation's message and button labels, fixed at construction and read by
 * YesOrNoDialog's constructor.
 */
package cn.norvemex.purchase.dialog;

/**
 * The texts of a YesOrNoDialog.
 */
public class YesOrNoDialogEntity {

    private final String message;
    private final String cancelText;
    private final String okText;

    /**
     * Values are kept as given; null is not checked.
     */
    public YesOrNoDialogEntity(String message, String cancelText, String okText) {
        this.message = message;
        this.cancelText = cancelText;
        this.okText = okText;
    }

    public String getMessage() {
        return message;
    }

    public String getCancelText() {
        return cancelText;
    }

    public String getOkText() {
        return okText;
    }
}
