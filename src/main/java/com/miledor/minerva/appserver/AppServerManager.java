/*
 * Public singleton facade for the app server: each call builds a protocol request, queues it on a
 * handler's message queue and returns at once with an id, not with the result. Most methods take
 * the service id and server registration id from DataManager at call time. They put the request on
 * ReqHandler's queue under a DataSendQueue message type and return the id that
 * RegIdGen.setRequestId gives for the request. Listener setters forward to ReqHandler,
 * ChannelManager or StorageHandler, so outcomes reach the caller through those callbacks. File
 * upload and download use StorageHandler's separate queue instead.
 */
package com.miledor.minerva.appserver;

import com.miledor.minerva.appserver.channel.ChannelManager;
import com.miledor.minerva.appserver.data.DataManager;
import com.miledor.minerva.appserver.datasender.DataSendQueue;
import com.miledor.minerva.appserver.protocol.cs.server.register.ServerRegReq;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.BatchMsgDeviceDetailReq;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.BatchMsgDevicesReq;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.MsgDetailReq;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.MsgDevicesReq;
import com.miledor.minerva.appserver.protocol.cs.server.tracking.MsgStatsReq;
import com.miledor.minerva.appserver.protocol.cs.server.unregister.ServerUnregReq;
import com.miledor.minerva.appserver.protocol.devicegroup.stable.add.DeviceGrpAddReq;
import com.miledor.minerva.appserver.protocol.devicegroup.stable.create.DeviceGrpCreateReq;
import com.miledor.minerva.appserver.protocol.devicegroup.stable.delete.DeviceGrpDeleteReq;
import com.miledor.minerva.appserver.protocol.devicegroup.stable.subtract.DeviceGrpSubtractReq;
import com.miledor.minerva.appserver.protocol.msg.custompush.broadcast.SendBroadcastCustomPushReq;
import com.miledor.minerva.appserver.protocol.msg.custompush.group.SendGroupCustomPushReq;
import com.miledor.minerva.appserver.protocol.msg.custompush.multicast.SendMulticastCustomPushReq;
import com.miledor.minerva.appserver.protocol.msg.custompush.retry.RetryCustomPushReq;
import com.miledor.minerva.appserver.protocol.msg.downstream.broadcast.SendBroadcastMsgReq;
import com.miledor.minerva.appserver.protocol.msg.downstream.multicast.SendMulticastMsgReq;
import com.miledor.minerva.appserver.protocol.msg.group.downstream.SendGroupMsgReq;
import com.miledor.minerva.appserver.reqhandler.ReqHandler;
import com.miledor.minerva.appserver.reqhandler.ReqMsgQueue;
import com.miledor.minerva.appserver.reqhandler.ReqMsgQueue.ReqMessage;
import com.miledor.minerva.appserver.storagehandler.StorageHandler;
import com.miledor.minerva.appserver.storagehandler.StorageMsgQueue;
import com.miledor.minerva.appserver.storagehandler.StorageMsgQueue.StorageMessage;
import com.miledor.minerva.appserver.util.Logger;
import com.miledor.minerva.appserver.util.RegIdGen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

/**
 * AppServerManager class is the entry point for application server
 * functionalities. e.g. Application Server registration, device group
 * management, message sending, message tracking and file storage
 *
 */
public class AppServerManager {
	
	private static final String TAG = "PushManager";
	
	/**
	 * Encryption flag values for the custom push methods. The shorter custom push overloads pass
	 * MSG_ENCRYPT_UNSET (0).
	 */
	public static final int	MSG_ENCRYPT_UNSET = 0;
	public static final int	MSG_ENCRYPT_SET = 1;
	
    
	/**
	 * Created on the first getInstance call and never reset, so every caller after that shares
	 * this one object.
	 */
	private static AppServerManager instance = null;
	
	/**
	 * Creates the instance the first time it is called and returns that same object on every later
	 * call. The private constructor makes this the only way to get one.
	 */
	public static AppServerManager getInstance() {
		if (instance == null) {
			instance = new AppServerManager();
		}
		return instance;
	}
	
	
	/**
	 * private constructor, use getInstance()
	 * 
	 */
	private AppServerManager() {

	}

	/**
	 * The listener is stored on ReqHandler, the singleton whose queue carries the registration
	 * request. Setting it before registerAppServer puts it in place before that request is queued.
	 */
	public void setRegisterResultListener(AppServerRegisterResultListener listener) {
		
		ReqHandler handler = ReqHandler.getInstance();
		handler.setRegisterResultListener(listener);
	}
	
	/**
	 * Clears the listener on ReqHandler. This class keeps no reference of its own to it.
	 */
	public void clearRegisterResultListener() {
		
		ReqHandler handler = ReqHandler.getInstance();
		handler.clearRegisterResultListener();
	}
	
	/**
	 * Message, device group and tracking listeners all live on the ChannelManager singleton. Each
	 * matching clear method removes the listener there.
	 */
	public void setMsgListener(MessageListener listener) {
		
		ChannelManager chMgr = ChannelManager.getInstance();
		chMgr.setMsgListener(listener);
	}
	
	public void clearMsgListener() {
		
		ChannelManager chMgr = ChannelManager.getInstance();
		chMgr.clearMsgListener();
	}
	
	public void setDeviceGroupListener(DeviceGroupListener listener) {
		
		ChannelManager chMgr = ChannelManager.getInstance();
		chMgr.setDeviceGroupListener(listener);
	}
	
	public void clearDeviceGroupListener() {
		
		ChannelManager chMgr = ChannelManager.getInstance();
		chMgr.clearDeviceGroupListener();
	}
	
	public void setMsgTrackingListener(MsgTrackingListener listener) {
		
		ChannelManager chMgr = ChannelManager.getInstance();
		chMgr.setMsgTrackingListener(listener);
	}
	
	public void clearMsgTrackingListener() {
		
		ChannelManager chMgr = ChannelManager.getInstance();
		chMgr.clearMsgTrackingListener();
	}
	
	/**
	 * The file storage listener goes to StorageHandler, which also owns the queue that uploadFile
	 * and downloadFile post to.
	 */
	public void setFileStorageListener(FileStorageListener listener) {
		
		StorageHandler handler = StorageHandler.getInstance();
		handler.setFileStorageListener(listener);
	}
	
	public void clearFileStorageListener() {
		
		StorageHandler handler = StorageHandler.getInstance();
		handler.clearFileStorageListener();
	}
	
	
    
    /**
     * Method to register with gate server:
     * return reqId - register request id
     * 
     */
	public String registerAppServer(String serviceId,
			         				String regName,
			         				String gateHost, 
			         				int gatePort) {
		// The four-argument form passes false for isPrivateNetwork, so it never sets the private
		// network flag on the request.
		return registerAppServer(serviceId, regName, gateHost, gatePort, false);
	}
	
	public String registerAppServer(String serviceId, String regName, 
									String gateHost, int gatePort,
									boolean isPrivateNetwork) {
		
		Logger.debug(TAG, "registerAppServer enter");
		
		DataManager dataMgr = DataManager.getInstance();

		String gateUrl;
		
		// Host and port are joined with a colon and no scheme. For example, host "gw" with port
		// 5000 gives "gw:5000".
		gateUrl = gateHost + ":" + gatePort;		
		// The gate URL is saved to DataManager before the request is built or queued. The service
		// id and registration name go only into the request.
		dataMgr.setGateServerUrl(gateUrl);

		ServerRegReq req = new ServerRegReq();
		
		req.setServiceId(serviceId);
		req.setRegisterName(regName);
		req.setType(1);
		
		// setPrivateNetwork(1) is called only when the flag is true. When it is false, the request
		// keeps whatever default its class gives.
		if (isPrivateNetwork == true) {
			req.setPrivateNetwork(1);	//for local/private network
		}
		
		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();
		
		ReqMessage msg = msgQueue.createMessage(2, req);

		// The id is taken after the queue message is created and before sendMessage. The same
		// string is returned to the caller as the handle for this registration.
		String reqId = RegIdGen.setRequestId(req);

		msgQueue.sendMessage(msg);
		
		return reqId;
	}
	

	
	/**
	 * Unlike the group, send and tracking methods, unregister takes the service id and server
	 * registration id as arguments rather than reading them from DataManager.
	 */
	public String unregisterAppServer(String serviceId,
									String serverRegId) {
		
		Logger.debug(TAG, "unregisterAppServer enter");

		ServerUnregReq req = new ServerUnregReq();
		
		req.setServiceId(serviceId);
		req.setServerRegId(serverRegId);
		
		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();
		
		ReqMessage msg = msgQueue.createMessage(3, req);

		String reqId = RegIdGen.setRequestId(req);

		msgQueue.sendMessage(msg);
		
		return reqId;
	}

	
	/**
	 * Service id and server registration id are read from DataManager when this runs. A group
	 * created before those values are stored gets whatever DataManager returns at that moment.
	 */
	public String createDeviceGroup(String groupName,
									String groupDesc,
									ArrayList<String> deviceList) {
		
		Logger.debug(TAG, "createDeviceGroup enter");

		DataManager dataMgr = DataManager.getInstance();	
		
		DeviceGrpCreateReq req = new DeviceGrpCreateReq();
		
		// The next two lines fill the same identity fields that every group, send and tracking
		// request in this class fills.
		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		req.setGroupName(groupName);
		req.setGroupDesc(groupDesc);
		req.setDeviceList(deviceList);

		
		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		// The device list is passed by reference, so later changes by the caller may be seen by the
		// queued request.
		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_DEVICE_GRP_CREATE_REQ, req);

		String reqId = RegIdGen.setRequestId(req);

		msgQueue.sendMessage(msg);
		
		return reqId;
	}


	/**
	 * Adds devices to an existing group. The group id is the one the server
	 * returned at creation.
	 */
	public String addDeviceGroup(String groupId,
								 ArrayList<String> deviceList) {
		
		Logger.debug(TAG, "addDeviceGroup enter");

		DataManager dataMgr = DataManager.getInstance();
		DeviceGrpAddReq req = new DeviceGrpAddReq();

		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		req.setGrpId(groupId);
		req.setDeviceList(deviceList);

		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_DEVICE_GRP_ADD_REQ, req);

		String reqId = RegIdGen.setRequestId(req);

		msgQueue.sendMessage(msg);
		
		return reqId;
	}
	

	/**
	 * Removes the listed devices from a group.
	 */
	public String subtractDeviceGroup(String groupId,
									   ArrayList<String> deviceList) {

		Logger.debug(TAG, "subtractDeviceGroup enter");

		DataManager dataMgr = DataManager.getInstance();
		DeviceGrpSubtractReq req = new DeviceGrpSubtractReq();

		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		req.setGrpId(groupId);
		req.setDeviceList(deviceList);

		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_DEVICE_GRP_SUBTRACT_REQ, req);

		String reqId = RegIdGen.setRequestId(req);

		msgQueue.sendMessage(msg);
		
		return reqId;
	}
	

	/**
	 * Deletes a whole group. No device list is sent.
	 */
	public String deleteDeviceGroup(String groupId) {

		Logger.debug(TAG, "deleteDeviceGroup enter");

		DataManager dataMgr = DataManager.getInstance();
		DeviceGrpDeleteReq req = new DeviceGrpDeleteReq();

		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		req.setGrpId(groupId);


		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_DEVICE_GRP_DELETE_REQ, req);

		String reqId = RegIdGen.setRequestId(req);

		msgQueue.sendMessage(msg);
		
		return reqId;
	}
	

	/**
	 * The shortest form uses supportMsgQ true and null title, body and sound. As a result, none of
	 * the notification setters is called.
	 */
	public String sendMulticastMsg(String data, ArrayList<String> deviceRegIds) {
		return sendMulticastMsg(data, deviceRegIds, true, null, null, null);
	}
	
	/**
	 * This overload logs its own entry message and then delegates, so the six-argument form logs a
	 * second entry message for the same call.
	 */
	public String sendMulticastMsg(String data, ArrayList<String> deviceRegIds,
									boolean supportMsgQ,
									String notiTitle, String notiBody) {
		
		Logger.debug(TAG, "sendMulticastMsg enter");

		return sendMulticastMsg(data, deviceRegIds, 
								supportMsgQ, notiTitle, 
								notiBody, null);
	}

	
	public String sendMulticastMsg(String data, ArrayList<String> deviceRegIds,
									boolean supportMsgQ,
									String notiTitle, String notiBody,
									String notiSound) {
		
		Logger.debug(TAG, "sendMulticastMsg enter");

		String reqId = null;
		int supportMsgQFlag;
		DataManager dataMgr = DataManager.getInstance();

		SendMulticastMsgReq req = new SendMulticastMsgReq();
		
		req.setData(data);
		req.setDeviceRegIds(deviceRegIds);
		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		
		// The boolean becomes an int flag for the request: true gives 1 and false gives 0.
		supportMsgQFlag = (supportMsgQ == true) ? 1 : 0;
		req.setSupportMsgQ(supportMsgQFlag);
		
		// Null notification fields are skipped rather than set, so the request keeps its own
		// default for each field left out. The same applies to notiBody and notiSound below.
		if (notiTitle != null) {
			req.setNotiTitle(notiTitle);
		}
		
		if (notiBody != null) {
			req.setNotiBody(notiBody);
		}
		
		if (notiSound != null) {
			req.setNotiSound(notiSound);
		}
		
		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_SEND_MULTICAST_MSG_REQ, req);
		
		// The id is assigned after createMessage and before sendMessage. It is returned so the
		// caller can relate later listener callbacks to this send.
		reqId = RegIdGen.setRequestId(req);
		
		msgQueue.sendMessage(msg);	
	
		return reqId;
	}
	

	/**
	 * Defaults encryption to MSG_ENCRYPT_UNSET.
	 */
	public String sendMulticastCustomPush(Map<String, Object> data,
									  	  ArrayList<String> deviceRegIds) {
		return sendMulticastCustomPush(data, deviceRegIds, MSG_ENCRYPT_UNSET);
	}
	
	public String sendMulticastCustomPush(Map<String, Object> data,
									  	  ArrayList<String> deviceRegIds,
									  	  int encryptSet) {
		
		Logger.debug(TAG, "sendMulticastCustomPush enter");

		String reqId = null;
		DataManager dataMgr = DataManager.getInstance();

		SendMulticastCustomPushReq req = new SendMulticastCustomPushReq();
		
		// encryptSet is forwarded unchecked, so any int, not only the two MSG_ENCRYPT constants,
		// reaches the request.
		req.setEncryptSet(encryptSet);
		req.setData(data);
		req.setDeviceRegIds(deviceRegIds);
		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		
		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		// The data map goes into the request as is.
		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_SEND_MULTICAST_CUSTOM_PUSH_REQ, req);
		
		reqId = RegIdGen.setRequestId(req);
		
		msgQueue.sendMessage(msg);	
	
		return reqId;
	}
	

	/**
	 * The single-argument form uses supportMsgQ true and no notification title, body or sound.
	 */
	public String sendBroadcastMsg(String data) {
		return sendBroadcastMsg(data, true, null, null, null);
	}
	
	/**
	 * Delegates with notiSound null, so the sound setter is skipped.
	 */
	public String sendBroadcastMsg(String data,
									boolean supportMsgQ,
									String notiTitle, String notiBody) {
		return sendBroadcastMsg(data, supportMsgQ, notiTitle, notiBody, null);
	}
	
	public String sendBroadcastMsg(String data,
									boolean supportMsgQ,
									String notiTitle, String notiBody, 
									String notiSound) {
		
		Logger.debug(TAG, "sendBroadcastMsg enter");

		String reqId = null;
		int supportMsgQFlag;
		DataManager dataMgr = DataManager.getInstance();

		SendBroadcastMsgReq req = new SendBroadcastMsgReq();
		
		req.setData(data);
		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		
		// The flag is mapped in the same way as for multicast: true gives 1 and false gives 0.
		supportMsgQFlag = (supportMsgQ == true) ? 1 : 0;
		req.setSupportMsgQ(supportMsgQFlag);
		
		if (notiTitle != null) {
			req.setNotiTitle(notiTitle);
		}
		
		if (notiBody != null) {
			req.setNotiBody(notiBody);
		}
		
		if (notiSound != null) {
			req.setNotiSound(notiSound);
		}
		
		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		// No device list is set, because the target is every device of the service.
		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_SEND_BROADCAST_MSG_REQ, req);
		
		reqId = RegIdGen.setRequestId(req);
		
		msgQueue.sendMessage(msg);	
	
		return reqId;
	}
	

	/**
	 * Defaults encryption to MSG_ENCRYPT_UNSET and sends no device list or group id.
	 */
	public String sendBroadcastCustomPush(Map<String, Object> data) {
		return sendBroadcastCustomPush(data, MSG_ENCRYPT_UNSET);
	}
	
	public String sendBroadcastCustomPush(Map<String, Object> data,
						  	  			  int encryptSet) {
		
		Logger.debug(TAG, "sendMulticastCustomPush enter");

		String reqId = null;
		DataManager dataMgr = DataManager.getInstance();

		SendBroadcastCustomPushReq req = new SendBroadcastCustomPushReq();
		
		// The encryption flag, data map and identity ids are the only fields set. Unlike the plain
		// broadcast, there are no queue or notification options.
		req.setEncryptSet(encryptSet);
		req.setData(data);
		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		
		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_SEND_BROADCAST_CUSTOM_PUSH_REQ, req);
		
		reqId = RegIdGen.setRequestId(req);
		
		msgQueue.sendMessage(msg);	
	
		return reqId;
	}
	

	/**
	 * Defaults: supportMsgQ true and no notification fields.
	 */
	public String sendGroupMsg(String data, String deviceGroupId) {
		return sendGroupMsg(data, deviceGroupId, true, null, null, null);
	}
	
	public String sendGroupMsg(String data, String deviceGroupId,
								boolean supportMsgQ,
								String notiTitle, String notiBody) {
		return sendGroupMsg(data, deviceGroupId, supportMsgQ, 
							notiTitle, notiBody, null);
	}


	public String sendGroupMsg(String data, String deviceGroupId,
								boolean supportMsgQ,
								String notiTitle, String notiBody,
								String notiSound) {
		
		Logger.debug(TAG, "sendGroupMsg enter");

		String reqId = null;
		int supportMsgQFlag;
		DataManager dataMgr = DataManager.getInstance();

		SendGroupMsgReq req = new SendGroupMsgReq();
		
		req.setData(data);
		// The group id is forwarded as given. Nothing here checks that it names an existing group.
		req.setDeviceGroupId(deviceGroupId);
		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		
		supportMsgQFlag = (supportMsgQ == true) ? 1 : 0;
		req.setSupportMsgQ(supportMsgQFlag);
		
		if (notiTitle != null) {
			req.setNotiTitle(notiTitle);
		}
		
		if (notiBody != null) {
			req.setNotiBody(notiBody);
		}
		
		if (notiSound != null) {
			req.setNotiSound(notiSound);
		}
		
		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		// The target is the device group id, not a device list.
		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_SEND_GROUP_MSG_REQ, req);
		
		reqId = RegIdGen.setRequestId(req);
		
		msgQueue.sendMessage(msg);	
	
		return reqId;
	}
	

	/**
	 * Defaults encryption to MSG_ENCRYPT_UNSET for a group-targeted custom push.
	 */
	public String sendGroupCustomPush(Map<String, Object> data, String deviceGroupId) {
		return sendGroupCustomPush(data, deviceGroupId, MSG_ENCRYPT_UNSET);
	}
	
	public String sendGroupCustomPush(Map<String, Object> data, String deviceGroupId,
								      int encryptSet) {
		
		Logger.debug(TAG, "sendMulticastCustomPush enter");

		String reqId = null;
		DataManager dataMgr = DataManager.getInstance();

		SendGroupCustomPushReq req = new SendGroupCustomPushReq();
		
		req.setEncryptSet(encryptSet);
		req.setData(data);
		req.setDeviceGroupId(deviceGroupId);
		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		
		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_SEND_GROUP_CUSTOM_PUSH_REQ, req);
		
		reqId = RegIdGen.setRequestId(req);
		
		msgQueue.sendMessage(msg);	
	
		return reqId;
	}


	/**
	 * The message id and retry option are put into the request unchanged. The option value is not
	 * interpreted or range-checked here.
	 */
	public String retryCustomPush(String msgId, int retryOption) {

		Logger.debug(TAG, "retryCustomPush enter");

		String reqId = null;
		DataManager dataMgr = DataManager.getInstance();

		RetryCustomPushReq req = new RetryCustomPushReq();

		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		req.setMsgId(msgId);
		req.setOption(retryOption);

		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_RETRY_CUSTOM_PUSH_REQ, req);

		reqId = RegIdGen.setRequestId(req);

		msgQueue.sendMessage(msg);

		return reqId;
	}


	/**
	 * The list of message ids goes into a single request, so one returned id covers every id in
	 * the list.
	 */
	public String msgStatsTracking(ArrayList<String> msgIds) {
		
		Logger.debug(TAG, "msgStatsTracking enter");

		DataManager dataMgr = DataManager.getInstance();		
		MsgStatsReq req = new MsgStatsReq();

		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		req.setMsgIds(msgIds);

		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		// Statistics are requested for every message id in the list at once.
		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_TRACK_MSG_STATS_REQ, req);

		String reqId = RegIdGen.setRequestId(req);

		msgQueue.sendMessage(msg);
		
		return reqId;
	}
	

	/**
	 * The paging values are forwarded exactly as given. For example, startIndex 0 and fetchSize 50
	 * reach the request as 0 and 50, and negative or zero values pass through too because nothing
	 * here bounds them.
	 */
	public String msgDevicesTracking(String msgId, int msgStateFlag, 
								      int deviceTypeFlag,
								      int startIndex, int fetchSize) {
		
		Logger.debug(TAG, "msgDevicesTracking enter");
		
		DataManager dataMgr = DataManager.getInstance();	
		MsgDevicesReq req = new MsgDevicesReq();

		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		req.setMsgId(msgId);
		// The state and device type flags are copied unchanged. Their meaning is left to the
		// request and the receiving side.
		req.setMsgState(msgStateFlag);
		req.setDeviceType(deviceTypeFlag);
		req.setStartIndex(startIndex);
		req.setFetchSize(fetchSize);

		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_TRACK_MSG_DEVICES_REQ, req);

		String reqId = RegIdGen.setRequestId(req);

		msgQueue.sendMessage(msg);
		
		return reqId;
	}
	

	/**
	 * Has the same paging parameters as msgDevicesTracking, but asks for the detailed
	 * per-device view.
	 */
	public String msgDeviceDetailTracking(String msgId, int msgStateFlag, 
								      				 int deviceTypeFlag,
								      				 int startIndex, int fetchSize) {
		
		Logger.debug(TAG, "msgDetailTracking enter");
		
		DataManager dataMgr = DataManager.getInstance();		
		MsgDetailReq req = new MsgDetailReq();

		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		req.setMsgId(msgId);
		req.setMsgState(msgStateFlag);
		req.setDeviceType(deviceTypeFlag);
		req.setStartIndex(startIndex);
		req.setFetchSize(fetchSize);

		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_TRACK_MSG_DEVICE_DETAIL_REQ, req);

		String reqId = RegIdGen.setRequestId(req);

		msgQueue.sendMessage(msg);
		
		return reqId;
	}
	

	/**
	 * This method takes several message ids and one state filter, with no device type and no
	 * paging fields, unlike msgDevicesTracking.
	 */
	public String batchMsgDevicesTracking(ArrayList<String> msgIds, int msgStateFlag) {
		
		Logger.debug(TAG, "batchMsgDevicesTracking enter");

		DataManager dataMgr = DataManager.getInstance();		
		BatchMsgDevicesReq req = new BatchMsgDevicesReq();

		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		req.setMsgIds(msgIds);
		req.setMsgState(msgStateFlag);
		
		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_TRACK_BATCH_MSG_DEVICES_REQ, req);

		String reqId = RegIdGen.setRequestId(req);

		msgQueue.sendMessage(msg);
		
		return reqId;
	}
	

	/**
	 * This is the detail counterpart of batchMsgDevicesTracking and fills the same four fields on
	 * its own request class.
	 */
	public String batchMsgDeviceDetailTracking(ArrayList<String> msgIds, int msgStateFlag) {
		
		Logger.debug(TAG, "batchMsgDeviceDetailTracking enter");
		
		DataManager dataMgr = DataManager.getInstance();		
		BatchMsgDeviceDetailReq req = new BatchMsgDeviceDetailReq();

		req.setServiceId(dataMgr.getServiceId());
		req.setServerRegId(dataMgr.getAppServerRegId());
		req.setMsgIds(msgIds);
		req.setMsgState(msgStateFlag);
		
		// Here the id is set before the queue message is created rather than after. As in every
		// other method, it is still set before sendMessage.
		String reqId = RegIdGen.setRequestId(req);
		
		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		ReqMessage msg = msgQueue.createMessage(DataSendQueue.MSG_TYPE_TRACK_BATCH_MSG_DEVICE_DETAIL_REQ, req);

		msgQueue.sendMessage(msg);
		
		return reqId;
	}
	

    /**
     * method to setup app server with saved data from registration with
     * gate server
     * 
     */
	public void initAppServer() {
		
		// This method depends on DataManager already holding a channel URL. It queues a setup
		// message carrying that URL and returns nothing to the caller.
		Logger.debug(TAG, "initAppServer enter");
		
		DataManager dataMgr = DataManager.getInstance();

		String channelUrl = dataMgr.getChannelUrl();

		// With no stored channel URL, it reports through System.out rather than the Logger and
		// returns without queueing anything.
		if (channelUrl == null) {
			System.out.println("app server not yet registered...");
			return;
		}

		ReqHandler handler = ReqHandler.getInstance();
		ReqMsgQueue msgQueue = handler.getMessageQueue();

		// The payload is the channel URL string itself, not a protocol request, so no request id
		// is generated for this message.
		ReqMessage msg = msgQueue.createMessage(1, channelUrl);

		msgQueue.sendMessage(msg);	
	}
	

	/**
	 * The upload is queued on StorageHandler's queue, not ReqHandler's. Its outcome reaches the
	 * caller through the FileStorageListener.
	 */
	public String uploadFile(Path filePath) {
		
		Logger.debug(TAG, "uploadFile enter");

		StorageHandler handler = StorageHandler.getInstance();
		StorageMsgQueue msgQueue = handler.getMessageQueue();

		// The payload is a one-element Object array holding the path.
		StorageMessage msg = msgQueue.createMessage(1, 
														  new Object[]{filePath});
    	msgQueue.sendMessage(msg);

    	//a unique id returned to the caller
    	return RegIdGen.generateUniqueId();
    }
    
    
	public String downloadFile(String fileId, Path filePath) {
		
		Logger.debug(TAG, "downloadFile enter");

		StorageHandler handler = StorageHandler.getInstance();
		StorageMsgQueue msgQueue = handler.getMessageQueue();

		// The payload order is fileId first, then filePath. Whatever reads this array depends on
		// those positions, so keep the order unchanged.
		StorageMessage msg = msgQueue.createMessage(2, 
    												new Object[]{fileId, filePath});
    	msgQueue.sendMessage(msg);

    	//a unique id returned to the caller
    	return RegIdGen.generateUniqueId();
    }
    
	
}
