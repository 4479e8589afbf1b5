/*
 * Stand-in for the host platform: one message an operation gave about a record.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
