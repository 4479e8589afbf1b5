/*
 * Stand-in for the host platform: the result of a service call (such as an import save) with the
 * data it returns.
 */
package kd.bos.entity.api;

public class ApiResult {
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.data = data;
        return result;
    }

    public Object getData() {
        return data;
    }
}
