package com.zenvetro.sdk;

import android.util.Log;

import com.zenvetro.sdk.listener.IMultipleListener;
import com.zenvetro.sdk.net.GmsConfig;
import com.zenvetro.sdk.net.TcpSession;
import com.zenvetro.sdk.protocol.ConstCmd;
import com.zenvetro.sdk.protocol.codec.IDecoder;
import com.zenvetro.sdk.protocol.codec.IEncoder;
import com.zenvetro.sdk.protocol.codec.impl.DecoderImpl;
import com.zenvetro.sdk.protocol.codec.impl.EncoderImpl;
import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.DevInfo;
import com.zenvetro.sdk.task.RecvDataTask;
import com.zenvetro.sdk.task.SendObjTask;
import com.zenvetro.sdk.util.ConfigUtil;
import com.zenvetro.sdk.util.FunUtil;

/**
 * 
 * 功能：多项任务管理器<br>
 */
public class WorkService {
	private final Object objLock = new Object();
	private final DevInfo dev = ConfigUtil.GetDevCofing();
	private final GmsConfig config = ConfigUtil.GetGmsCofing();
	private final TcpSession session = new TcpSession();
	private IEncoder encoder; // 编码器
	private IDecoder decoder; // 解码器
	private volatile boolean working; // 工作状态标志
	private volatile int generation; // 启动次数，旧的工作线程据此退出
	private SendObjTask sendTask;
	private RecvDataTask recvTask;
	private IMultipleListener listener;

	public WorkService(IMultipleListener listener) {
		session.setSimNo(dev.getSimNo());

		if (encoder == null) {
			encoder = new EncoderImpl();
		}
		if (decoder == null) {
			decoder = new DecoderImpl(session,dev);
		}

		working = false;		
		this.listener = listener;
		sendTask = new SendObjTask(session, encoder,listener);
		recvTask = new RecvDataTask(session, listener, decoder);
	}

	/**
	 * 启动相关任务
	 */
	public boolean start() {
		synchronized (objLock) {
			// A repeated start returns true without starting a second worker thread.
			if (working)
				return working;
			working = true;

			multipleTask();
			sendTask.start();
			recvTask.start();
			return true;
		}
	}

	/**
	 * 停止相关任务
	 */
	public boolean stop() {
		synchronized (objLock) {
			if (!working)
				return true;
			working = false;

			sendTask.stop();
			recvTask.stop();
			this.session.shutdown();
			return true;
		}
	}

	/**
	 * 多项任务处理
	 */
	private void multipleTask() {
		final int gen = ++generation;
		Runnable worker = new Runnable() {
			@Override
			public void run() {
				// Each pass runs every 5 seconds while working: reconnect if the socket is closed
				// or the flag is 0, register once per connection, then send a heartbeat when due.
				// A worker left over from before a stop() and start() ends at its next pass.
				while (working && gen == generation) {
					try {
						// 如果连接通道已关闭，则重新连接服务器
						if (!session.isConnect() || session.getFlag()==0) {
							// The flag is cleared before connecting so login bits from an earlier
							// connection cannot carry over into the new one.
							session.setFlag(0);
							sendTask.setState(true);

							boolean result = session.connect(config.getHost(), config.getPort());

							if (listener != null) {
								listener.OnConnect(dev, result, session.getFlag());
							}

							// stop() may run while connect() blocks for up to 30 s, so the loop
							// closes the new connection and leaves here instead of registering on a
							// stopped service.
							if (!working) {
								session.shutdown();
								return;
							}
						}

						if (session.isConnect()) {
							// 自动注册
							if (!FunUtil.CheckAttr(session.getFlag(), TcpSession.STATE_LOINING)) {
								SendObjTask.clearForceQueue();
								session.setSimNo(dev.getSimNo());
								SendObjTask.forceSend(dev);
								session.setFlag(session.getFlag() | TcpSession.STATE_LOINING);
							}

							if (FunUtil.CheckAttr(session.getFlag(), TcpSession.STATE_CONNECTED)) {
								sendTask.setState(false);
							}

							// 心跳
							if (FunUtil.CheckAttr(session.getFlag(), TcpSession.STATE_LOINGED)) {
								long interval = System.currentTimeMillis() - session.getSendTime();
								// Elapsed time is in whole seconds. With heartbeat 15 and the 5 s
								// sleep, a heartbeat goes out 15 to 20 s after the last send; for
								// example, 17,400 ms gives 17 >= 15.
								if (interval / 1000 >= config.getHeartbeat()) {
									SendObjTask.putData(new CmdParam(ConstCmd.CMD_UP_HEARTBEAT));
								}
							}
						}

						Thread.sleep(5 * 1000);
					} catch (Exception e) {
						// Any failure, including an interrupted sleep, is logged and the loop goes
						// on while working stays true.
						Log.d("tag", String.format("多项任务处理异常:%s",e.getMessage()));
					}
				}
			}
		};

		new Thread(worker).start();
	}

	public TcpSession getSession() {
		return session;
	}

	public DevInfo getDev() {
		return dev;
	}
	
	public GmsConfig getConfig() {
		return config;
	}

	public boolean isWorking() {
		return working;
	}
	
	
}
