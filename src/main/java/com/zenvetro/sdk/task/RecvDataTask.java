/*
 * Background receive loop that reads raw bytes from the TcpSession, splits them into frames on the
 * MSG_DATA_SIGN delimiter, reverses escape sequences, and passes each frame to the decoder and
 * then to listener.OnRecData. start() launches a thread and stop() clears the shared running flag;
 * a generation counter retires older threads when start() is called again. Each thread keeps its
 * own 1024-byte frame buffer and pending count across recvData calls, so a frame split over
 * several reads is reassembled. While the session is disconnected the loop sleeps 5 seconds
 * between checks instead of reading.
 */
package com.zenvetro.sdk.task;

import android.util.Log;

import com.zenvetro.sdk.listener.IMultipleListener;
import com.zenvetro.sdk.net.TcpSession;
import com.zenvetro.sdk.protocol.ConstCmd;
import com.zenvetro.sdk.protocol.codec.IDecoder;
import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.MsgInfo;

/**
 * 接收数据和组包任务独立到另一个线程
 */
public class RecvDataTask {
    /**
     * Shared by every thread this object started, so one stop() ends all of them at their next
     * check.
     */
    private volatile boolean running;
    /**
     * Volatile so that a running thread sees the increment made by a later start() and leaves its
     * loop.
     */
    private volatile int generation; // 启动次数，旧的接收线程据此退出
    private TcpSession session;
    private IDecoder decoder;
    private IMultipleListener listener;

    /**
     * 构造接收数据组包任务
     * @param session 网络连接会话对象
     * @param listener 多功能接口
     * @param decoder 解码分析接口
     */
    public RecvDataTask(TcpSession session, IMultipleListener listener, IDecoder decoder){
        this.session = session;
        this.decoder = decoder;
        this.running = false;
        this.listener = listener;
    }

    /**
     * Each call starts a separate thread with its own buffers. A thread from an earlier call ends at
     * its next pass, so only the newest one reads from the session.
     */
    public void start(){
        running = true;
        // Each thread captures its own generation number; it keeps running only while this still
        // equals the latest value.
        final int gen = ++generation;
        (new Thread(new Runnable() {
            //因为目前解析分析任务在一个线程进行，所以缓存可以放在任务内
            byte[] dataArr = new byte[1024];
            // Number of bytes of the current frame held in dataArr; reset after each delivered or
            // discarded frame and after any exception. A frame longer than 1024 bytes overruns
            // dataArr, throws, and is dropped through the catch below.
            int pending = 0;
            @Override
            public void run() {
                int len = 0;
                // Up to 256 bytes are read per call; anything beyond that arrives on later reads
                // and is appended to the same pending frame.
                byte[] recvArr = new byte[256];
                while (running && gen == generation){
                    try{
                        // Skips recvData entirely while disconnected, polling the connection state
                        // every 5 seconds.
                        if(!session.isConnect()){
                            Thread.sleep(5000);
                            continue;
                        }
                        // Only a positive count is processed; zero or negative results leave the
                        // pending frame untouched.
                        len  = session.recvData(recvArr);
                        if(len>0) {
                            // Bytes are appended one at a time so a delimiter can close a frame in
                            // the middle of a read; the rest of the read keeps filling the buffer
                            // for the next frame.
                            for (int i = 0; i < len; i++) {
                                //一直添加到下一次遇到帧标识，则马上处理组包
                                dataArr[pending++] = recvArr[i];
                                //遇到帧标识且不是缓存的第一个字节时处理
                                if (recvArr[i] == ConstCmd.MSG_DATA_SIGN && pending != 1) {
                                    // Reached only when a delimiter arrives with at least one byte
                                    // already buffered; a delimiter at position 0 just opens a
                                    // frame. If the buffer did not start with a delimiter,
                                    // everything buffered, including this delimiter, is dropped.
                                    if(dataArr[0] != ConstCmd.MSG_DATA_SIGN){
                                        //将不是0x7e开头的数据丢弃
                                        pending = 0;
                                    }

                                    //之前必须先找到开头，才能够往下走
                                    if (dataArr[0] == ConstCmd.MSG_DATA_SIGN) {
                                        // The frame array is sized to the escaped length, which is
                                        // enough because unescaping never lengthens data; mi.flag
                                        // is the write position and ends as the real frame length.
                                        // For example, the six bytes sign, x, escape, ESCAPE_02,
                                        // y, sign become sign, x, sign, y, sign with flag 5.
                                        MsgInfo mi = new MsgInfo(new byte[pending]);
                                        //第一个字节为帧头，直接拷贝
                                        mi.getDataArr()[mi.flag++] = dataArr[0];
                                        //其余字节进行反转义
                                        for (int d = 1; d < pending; d++) {
                                            mi.getDataArr()[mi.flag] = dataArr[d];
                                            // An escape byte is first copied as is, then replaced
                                            // according to the byte after it.
                                            if (mi.getDataArr()[mi.flag] == ConstCmd.MSG_SIGN_ESCAPE) {
                                                // The pre-increment consumes the byte after the
                                                // escape, so the for loop does not process it a
                                                // second time.
                                                if (++d < pending) {
                                                    switch (dataArr[d]) {
                                                        // ESCAPE_01 after an escape byte stands for the
                                                        // escape byte itself.
                                                        case ConstCmd.MSG_ESCAPE_01:
                                                            mi.getDataArr()[mi.flag] = ConstCmd.MSG_SIGN_ESCAPE;
                                                            break;
                                                        // ESCAPE_02 after an escape byte stands for the
                                                        // frame delimiter.
                                                        case ConstCmd.MSG_ESCAPE_02:
                                                            mi.getDataArr()[mi.flag] = ConstCmd.MSG_DATA_SIGN;
                                                            break;
                                                        // Any other byte after an escape is not a known
                                                        // pair, so both the escape byte and that byte are
                                                        // kept.
                                                        default:
                                                            //遇到非类似转义标识，且下一个是正常字符，则需要加入
                                                            mi.getDataArr()[++mi.flag] = dataArr[d];
                                                            break;
                                                    }
                                                }
                                            }
                                            // Advances past the byte just written, whether it was
                                            // a plain byte or the result of an escape pair.
                                            mi.flag++;
                                        }
                                        // Clears the buffer so the next incoming delimiter starts
                                        // a new frame at position 0.
                                        pending = 0;

                                        // Without a decoder the frame is dropped silently and the
                                        // listener is not called; with one, the listener gets the
                                        // frame even when the decoder returns null.
                                        if (decoder != null) {
                                            CmdParam recvObj = decoder.choosePath(mi);
                                            if (listener != null) {
                                                //未带simNo时使用会话的simNo
                                                if(recvObj != null && recvObj.getSimNo() == null) {
                                                    // setSimNo pads the session value to 12 characters
                                                    // like any other caller.
                                                    recvObj.setSimNo(session.getSimNo());
                                                }
                                                listener.OnRecData(mi, recvObj);
                                            }
                                        }
                                    }//endif  dataArr[0] == 0x7e
                                }//endif  recvArr[i] == 0x7e
                            }
                        }//endif len > 0
                    }catch (Exception ex){
                        // Any failure, including an overrun of the 1024-byte buffer or an
                        // interrupted sleep, drops the partial frame, and the loop continues with
                        // the next read.
                        pending = 0;
                        //出错就直接丢弃，等待下次来新包组包
                        Log.d("tag", "数据组包处理异常：" + ex.getMessage());
                    }
                }
            }
        })).start();
    }

    public void stop(){
        // Only clears the flag; the thread notices it after its current recvData call or sleep
        // returns.
        running = false;
    }
}
