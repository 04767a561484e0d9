// Stands in for the platform's service result codes.
package kd.tmc.fbp.common.constant;

public class RpcResultStatusCode {

    public static final int SUCCESS = 200;
    public static final int ERROR = 500;
}
