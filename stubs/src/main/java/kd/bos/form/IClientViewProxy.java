// Stand-in for the host platform's IClientViewProxy: calls queued for the client side of a form.
package kd.bos.form;

public interface IClientViewProxy {
    void preInvokeControlMethod(String controlKey, String methodName, Object... args);
}
