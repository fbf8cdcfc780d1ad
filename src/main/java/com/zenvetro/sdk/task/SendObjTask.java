/*
 * Background sender that drains two process-wide queues: a forced queue, sent whenever the session
 * has its connected flag, and a normal queue, sent only when the logged-in flag is set and sending
 * is not suspended. Each item is stamped with the session's SIM number, encoded into a MsgInfo,
 * written as bytes 0 to flag, and reported to the listener. The queues are static, so putData and
 * forceSend work without an instance and all instances share them. As in the receive task, a
 * generation counter retires threads from earlier start() calls. suspend starts true, so the
 * normal queue waits until setState(false).
 */
package com.zenvetro.sdk.task;

import android.util.Log;

import com.zenvetro.sdk.listener.IMultipleListener;
import com.zenvetro.sdk.net.TcpSession;
import com.zenvetro.sdk.protocol.codec.IEncoder;
import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.MsgInfo;
import com.zenvetro.sdk.util.FunUtil;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 发送用户数据队列的多线程任务
 */
public class SendObjTask {
    /**
     * Static, so queued items survive stop() and start() and are shared by every instance; the
     * default capacity is Integer.MAX_VALUE, so add effectively never fails.
     */
    private static final Queue<CmdParam> QUEUE_MSG = new LinkedBlockingQueue<>();
    private static final Queue<CmdParam> QUEUE_FORCE_MSG = new LinkedBlockingQueue<>();
    private TcpSession session;
    private volatile boolean running;
    private volatile int generation; // 启动次数，旧的发送线程据此退出
    private IMultipleListener listener;
    private IEncoder encoder;

    /**
     * 加入普通发送队列
     * @param o 消息对象
     * @return 是否成功加入
     */
    public static boolean putData(CmdParam o) {
        return QUEUE_MSG.add(o);
    }

    /**
     * 强制发送队列
     * @param o 消息对象
     * @return 是否成功加入
     */
    public static boolean forceSend(CmdParam o){
        return QUEUE_FORCE_MSG.add(o);
    }

    /**
     * Unsent forced messages are discarded; the normal queue is untouched.
     */
    public static void clearForceQueue(){
        QUEUE_FORCE_MSG.clear();
    }

    /**
     * Starts suspended, so normal messages stay queued until setState(false) is called, even after
     * login.
     */
    private volatile boolean suspend = true;
    /**
     * 构造函数
     * @param encoder 编码器
     * @param sSession socket网络操作类
     * @param listener 多功能接口
     */
    public SendObjTask(TcpSession sSession, IEncoder encoder, IMultipleListener listener)
    {
        this.running = false;
        this.session = sSession;
        this.encoder = encoder;
        this.listener = listener;
    }

    public void start(){
        running = true;
        final int gen = ++generation;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // A thread left over from before a stop() and start() ends at its next pass.
                while (running && gen == generation){
                    try{
                        //先发送强制队列，需连接正常
                        while (running && gen == generation && !QUEUE_FORCE_MSG.isEmpty()){

                            // While not connected nothing is polled; the item stays at the head of
                            // the queue and the loop checks the flag again.
                            if(FunUtil.CheckAttr(session.getFlag(), TcpSession.STATE_CONNECTED)) {
                                CmdParam param = QUEUE_FORCE_MSG.poll();
                                if (session != null) {
                                    // Overwrites any SIM number set on the message with the
                                    // session's value.
                                    param.setSimNo(session.getSimNo());
                                }
                                MsgInfo mi = encoder.choosePath(param);
                                // A forced message that encodes to zero bytes is dropped without a
                                // listener call, whereas the normal queue below reports such
                                // messages with result false.
                                if (mi.flag > 0) {
                                    boolean result = session.sendData(mi.getDataArr(), 0, mi.flag);
                                    if (listener != null) {
                                        listener.OnSendData(param, mi, result);
                                    }
                                }
                            }
                        }

                        // The normal queue needs the logged-in state, not just a connection.
                        if(FunUtil.CheckAttr(session.getFlag(), TcpSession.STATE_LOINGED)){
                            // suspend is checked before each item, so setState(true) takes effect
                            // after the current message.
                            while (!QUEUE_MSG.isEmpty() && !suspend) {
                                CmdParam param = QUEUE_MSG.poll();
                                if (session != null) {
                                    param.setSimNo(session.getSimNo());
                                }
                                MsgInfo mi = encoder.choosePath(param);
                                boolean result = false;
                                if (mi.flag > 0) {
                                    result = session.sendData(mi.getDataArr(), 0, mi.flag);
                                }
                                if (listener != null) {
                                    listener.OnSendData(param, mi, result);
                                }
                                // The failed message is not put back in the queue; the pause only
                                // delays the next one.
                                if (!result) {
                                    //如果发送失败，就等待
                                    FunUtil.sleep(5000L);
                                }
                            }//endwhile
                        }
                        // A 300 ms pause between passes keeps the outer loop from spinning while
                        // both queues are empty or blocked.
                        Thread.sleep(300L);
                    }catch (Exception ex){
                        // An item polled before the exception is not retried; the loop goes on
                        // with the next pass.
                        ex.printStackTrace();
                        Log.d("tag", String.format("发送数据线程异常：%s", ex.getMessage()));
                    }
                }//end while
            }
        })).start();
    }

    public void stop(){
        // Only clears the flag; queued messages stay in the static queues for the next start().
        running = false;
    }

    /**
     * 改变发送状态
     * @param suspend true代表关闭发送 false代替就绪发送
     */
    public void setState(boolean suspend) {
        // Only the normal queue is affected; forced messages are still sent while suspended.
        this.suspend = suspend;
    }
}
