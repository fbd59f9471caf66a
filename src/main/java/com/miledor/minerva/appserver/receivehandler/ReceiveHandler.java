/*
 * Runs one background thread that takes packets from its ReceiveQueue in order and dispatches each
 * by type. Upstream messages go to the message listener and are acknowledged, send results go to
 * the message listener, and console events go to the device-group or tracking listener. Listeners
 * are fetched from ChannelManager for each packet, so a change takes effect from the next one, and
 * every callback runs on this thread.
 */
package com.miledor.minerva.appserver.receivehandler;

import com.miledor.minerva.appserver.DeviceGroupListener;
import com.miledor.minerva.appserver.MessageListener;
import com.miledor.minerva.appserver.MsgTrackingListener;
import com.miledor.minerva.appserver.channel.ChannelManager;
import com.miledor.minerva.appserver.datasender.DataSendQueue;
import com.miledor.minerva.appserver.datasender.DataSender;
import com.miledor.minerva.appserver.protocol.ConsoleEvent;
import com.miledor.minerva.appserver.protocol.Packet;
import com.miledor.minerva.appserver.protocol.Response;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.AsyncResBatchMsgDeviceDetail;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.AsyncResBatchMsgDevices;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.AsyncResMsgDetail;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.AsyncResMsgDevices;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.AsyncResMsgStats;
import com.miledor.minerva.appserver.protocol.devicegroup.stable.add.AsyncResDeviceGrpAdded;
import com.miledor.minerva.appserver.protocol.devicegroup.stable.create.AsyncResDeviceGrpCreated;
import com.miledor.minerva.appserver.protocol.devicegroup.stable.delete.AsyncResDeviceGrpDeleted;
import com.miledor.minerva.appserver.protocol.devicegroup.stable.subtract.AsyncResDeviceGrpSubtracted;
import com.miledor.minerva.appserver.protocol.msg.custompush.broadcast.SendBroadcastCustomPushRes;
import com.miledor.minerva.appserver.protocol.msg.custompush.group.SendGroupCustomPushRes;
import com.miledor.minerva.appserver.protocol.msg.custompush.multicast.SendMulticastCustomPushRes;
import com.miledor.minerva.appserver.protocol.msg.downstream.broadcast.SendBroadcastMsgRes;
import com.miledor.minerva.appserver.protocol.msg.downstream.multicast.SendMulticastMsgRes;
import com.miledor.minerva.appserver.protocol.msg.group.downstream.SendGroupMsgRes;
import com.miledor.minerva.appserver.protocol.msg.upstream.DeliverUpstreamMsgReq;
import com.miledor.minerva.appserver.protocol.msg.upstream.DeliverUpstreamMsgRes;
import com.miledor.minerva.appserver.util.Logger;

/**
 * 채널에서 받은 패킷을 ChannelManager가 가진 리스너에 전달하는 스레드. 리스너에는 결과 코드,
 * 패킷의 describe()를 결과 메시지로, 서버가 돌려준 rIdx를 요청 id로 넘긴다.
 */
public class ReceiveHandler extends Thread {
	private static final String TAG = "ReceiveHandler";

	private static ReceiveHandler instance = null;

	private ReceiveQueue mMsgQueue = new ReceiveQueue();

	/**
	 * Lazily creates the single handler and starts its thread on the first call; synchronized so
	 * concurrent first calls cannot start two threads.
	 */
	public static synchronized ReceiveHandler getInstance() {
		if (instance == null) {
			instance = new ReceiveHandler();
			instance.start();
		}
		return instance;
	}

	private ReceiveHandler() {
		super(TAG);
	}

	public ReceiveQueue getMessageQueue() {
		return mMsgQueue;
	}

	@Override
	public void run() {
		while (true) {
			try {
				// dequeueMsg blocks until a packet arrives, so the loop handles packets one at a
				// time in queue order.
				handlePacket(mMsgQueue.dequeueMsg());
			} catch (InterruptedException e) {
				// Only the blocking take can throw InterruptedException here, so an interrupt
				// while waiting ends the loop and the thread.
				break;
			} catch (Exception e) {
				// Any other failure for one packet, such as a listener throwing, is printed and
				// the loop moves on to the next packet.
				e.printStackTrace();
			}
		}
	}

	private void handlePacket(Packet pack) {
		// describe() runs once; its text is both logged and passed to listeners as the result
		// message.
		String resultMsg = pack.describe();
		Logger.debug(TAG, resultMsg);

		// Upstream messages are Requests, not Responses, so they get their own branch that also
		// sends an acknowledgement.
		if (pack instanceof DeliverUpstreamMsgReq) {
			onUpstreamMsg((DeliverUpstreamMsgReq) pack);
		} else if (pack instanceof Response) {
			onResponse((Response) pack, resultMsg);
		} else if (pack instanceof ConsoleEvent) {
			onAsyncResult((ConsoleEvent) pack, resultMsg);
		}
	}

	private void onUpstreamMsg(DeliverUpstreamMsgReq req) {
		MessageListener listener = ChannelManager.getInstance().getMsgListener();
		if (listener != null) {
			listener.onUpstreamMsgReceived(req.getSender(), req.getSendTime(), req.getMsg());
		}

		// The acknowledgement is sent whether or not a message listener is set.
		DataSendQueue.DataSendMsg reply = new DataSendQueue.DataSendMsg();
		reply.mMsgType = DataSendQueue.MSG_TYPE_DELIVER_UPSTREAM_RES;
		// The reply is built from the incoming request, serialized, and followed by
		// ChannelManager.JSON_DELIM_STR, the same suffix ReqHandler appends to every frame it
		// queues.
		reply.mData = new DeliverUpstreamMsgRes(req).toJsonString() + ChannelManager.JSON_DELIM_STR;
		// Queued for the DataSender thread; this thread never writes to the channel itself.
		DataSender.getInstance().getMessageQueue().enqueueMsg(reply);
	}

	private void onResponse(Response res, String resultMsg) {
		MessageListener listener = ChannelManager.getInstance().getMsgListener();
		// With no message listener, send results are dropped; nothing else reads them.
		if (listener == null) {
			return;
		}
		int rc = res.getResultCode();
		// The server's rIdx becomes the request id as a decimal string, e.g. 42 gives "42".
		String reqId = String.valueOf(res.getReqIdx());

		// Each branch passes the same result code, message and request id plus the message id; a
		// Response of any type not listed is ignored.
		if (res instanceof SendMulticastMsgRes r) {
			listener.onSendMulticastMsgResult(rc, resultMsg, r.getMsgId(), reqId);
		} else if (res instanceof SendBroadcastMsgRes r) {
			listener.onSendBroadcastMsgResult(rc, resultMsg, r.getMsgId(), reqId);
		} else if (res instanceof SendGroupMsgRes r) {
			listener.onSendGroupMsgResult(rc, resultMsg, r.getMsgId(), reqId);
		} else if (res instanceof SendMulticastCustomPushRes r) {
			listener.onSendMulticastCustomPushResult(rc, resultMsg, r.getMsgId(), reqId);
		} else if (res instanceof SendBroadcastCustomPushRes r) {
			listener.onSendBroadcastCustomPushResult(rc, resultMsg, r.getMsgId(), reqId);
		} else if (res instanceof SendGroupCustomPushRes r) {
			listener.onSendGroupCustomPushResult(rc, resultMsg, r.getMsgId(), reqId);
		}
	}

	private void onAsyncResult(ConsoleEvent evt, String resultMsg) {
		ChannelManager chMgr = ChannelManager.getInstance();
		DeviceGroupListener grpListener = chMgr.getDeviceGroupListener();
		MsgTrackingListener trackListener = chMgr.getMsgTrackingListener();
		// A null listener skips only its own chain; the two chains are checked independently.
		String reqId = String.valueOf(evt.getReqIdx());

		if (grpListener != null) {
			if (evt instanceof AsyncResDeviceGrpCreated r) {
				grpListener.onCreateDeviceGroupResult(r.getResultCode(), resultMsg, r.getGrpId(), reqId);
			} else if (evt instanceof AsyncResDeviceGrpAdded r) {
				grpListener.onAddDeviceGroupResult(r.getResultCode(), resultMsg, r.getGrpId(), reqId);
			} else if (evt instanceof AsyncResDeviceGrpSubtracted r) {
				grpListener.onSubtractDeviceGroupResult(r.getResultCode(), resultMsg, r.getGrpId(), reqId);
			} else if (evt instanceof AsyncResDeviceGrpDeleted r) {
				grpListener.onDeleteDeviceGroupResult(r.getResultCode(), resultMsg, r.getGrpId(), reqId);
			}
		}

		if (trackListener != null) {
			if (evt instanceof AsyncResMsgStats r) {
				trackListener.onMsgStatsTrackingResult(r.getResultCode(), resultMsg, r.getMsgStats(), reqId);
			} else if (evt instanceof AsyncResMsgDevices r) {
				// Page results carry the start index, total device count and count fetched in this
				// page along with the page's device list.
				trackListener.onMsgDevicesTrackingResult(r.getResultCode(), resultMsg, r.getMsgId(),
						r.getStartIndex(), r.getTotalDeviceSize(), r.getFetchDeviceSize(), r.getDeviceList(), reqId);
			} else if (evt instanceof AsyncResMsgDetail r) {
				trackListener.onMsgDeviceDetailTrackingResult(r.getResultCode(), resultMsg, r.getMsgId(),
						r.getStartIndex(), r.getTotalDeviceSize(), r.getFetchDeviceSize(), r.getMsgDetail(), reqId);
			} else if (evt instanceof AsyncResBatchMsgDevices r) {
				trackListener.onBatchMsgDevicesTrackingResult(r.getResultCode(), resultMsg, r.getMsgs(), reqId);
			} else if (evt instanceof AsyncResBatchMsgDeviceDetail r) {
				trackListener.onBatchMsgDeviceDetailTrackingResult(r.getResultCode(), resultMsg, r.getMsgs(), reqId);
			}
		}
	}
}
