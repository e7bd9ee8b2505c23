/*
 * A concrete server error holding the envelope's code and message, which NetworkManager creates
 * for every non-200 code.
 */
package cn.norvemex.purchase.network.entity;

public class DefaultMamahaoServerError extends MamaHaoServerError {

    public DefaultMamahaoServerError(int code, String msg) {
        super(code, msg);
    }
}
