package com.nordevik.conncardv;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceDiscoverManager {
	private final static String TAG = "SDM";
	private static final String GROUP_IP = "224.0.0.250";
	private static final int MULTICAST_PORT = 7890;

	private static ServiceDiscoverManager sInstance;

	private Thread mWorkerThread;
	private HandlerThread mSendThread;
	private Handler mSendHandler;
	private InetAddress mAddress;
	private InetAddress mGroupAddress;
	private MulticastSocket mSocket;
	/**
	 * Holds the interface's prefix length, such as 24, not a dotted mask; like mNetworkId it is
	 * set only in init.
	 */
	private short mSubNetMask;

	/**
	 * Network id of this host, compared with the id worked out from each received announcement;
	 * stays 0 if no interface address matches mAddress.
	 */
	private int mNetworkId;

	/**
	 * Filled from a SERVICE message; for a removal only name is set.
	 */
	public static class ServiceInfo {
		String name;
		String ipAddr;
		int port;
	}

	/**
	 * Both callbacks run on the "recv_thread" worker, not on the caller's thread.
	 */
	public interface DiscoveryListener {
		public void onServiceFound(ServiceInfo info);

		public void onServiceRemoved(ServiceInfo info);
	}

	// key: serviceType

	private ConcurrentHashMap<String, DiscoveryListener> mDiscoverMap;

	/**
	 * Names already reported per type; a repeated SERVICE for a cached name is ignored until
	 * REMOVE or stopDiscoverService drops it.
	 */
	private ConcurrentHashMap<String, HashSet<String>> mServiceCaches;

	/**
	 * Remaining DISCOVER sends per type; an entry goes when its count reaches zero or a SERVICE
	 * reply for that type arrives.
	 */
	private ConcurrentHashMap<String, Integer> mPendingQueries;

	private ServiceDiscoverManager() {
	}

	/**
	 * Returns null if init throws; the half-opened socket is closed first so a later call can bind
	 * the port again.
	 */
	public static ServiceDiscoverManager create(InetAddress address) {
		if (sInstance == null) {
			sInstance = new ServiceDiscoverManager();
			try {
				sInstance.init(address);
			} catch (IOException e) {
				sInstance.closeSocket();
				sInstance = null;
				e.printStackTrace();
			} catch (Exception e) {
				sInstance.closeSocket();
				sInstance = null;
				e.printStackTrace();
			}
		}
		return sInstance;
	}

	private Runnable mWorker = new Runnable() {
		@Override
		public void run() {
			boolean running = true;
			byte[] recvData = new byte[256];

			DatagramPacket recvPacket = new DatagramPacket(recvData,
					recvData.length);

			// The 1000 ms socket timeout makes receive return regularly, so an interrupt from
			// close is seen within about a second.
			while (running && !Thread.interrupted()) {
				try {
					// receive shrinks the packet length to the last datagram's size, so the full
					// 256-byte window is restored before each read; longer datagrams are cut to
					// 256 bytes.
					recvPacket.setData(recvData, 0, recvData.length);
					mSocket.receive(recvPacket);
					String message = new String(recvPacket.getData(), 0,
							recvPacket.getLength());
					Log.d(TAG, message);
					// message format: <command> <type> <name> <ip> <port> <mask>
					String[] fields = message.split(" ");
					String serviceType = "";
					String serviceName ="";
					String ipAddr = "";
					int port;
					String subNetMask = "";

					// A DISCOVER line is matched here and then dropped with no action.
					if(fields[0].equals("DISCOVER")) {
					} else if (fields[0].equals("SERVICE") && fields.length > 5) {
						serviceType = fields[1];
						serviceName = fields[2];
						ipAddr = fields[3];
						// A non-numeric port throws NumberFormatException, which is logged below,
						// and the message is skipped.
						port = Integer.valueOf(fields[4]);
						subNetMask = fields[5];
						if (parseNetworkId(ipAddr, subNetMask) != mNetworkId) {
							continue;
						}
						if (mDiscoverMap.containsKey(serviceType)) {
							if (!mServiceCaches.containsKey(serviceType)) {
								mServiceCaches.put(serviceType,
										new HashSet<String>());
							}
							// The first reply for a type stops further DISCOVER sends for it.
							mPendingQueries.remove(serviceType);
							HashSet<String> cache = mServiceCaches
									.get(serviceType);
							if (cache.contains(serviceName)) {
								continue;
							} else {
								cache.add(serviceName);
							}
							DiscoveryListener listener = mDiscoverMap
									.get(serviceType);
							if (listener != null) {
								ServiceInfo info = new ServiceInfo();
								info.name = serviceName;
								info.ipAddr = ipAddr;
								info.port = port;
								listener.onServiceFound(info);
							}
						}
					} else if (fields[0].equals("REMOVE") && fields.length > 5) {
						serviceType = fields[1];
						serviceName = fields[2];
						ipAddr = fields[3];
						subNetMask = fields[5];
						if (parseNetworkId(ipAddr, subNetMask) != mNetworkId) {
							continue;
						}
						if (mDiscoverMap.containsKey(serviceType)) {
							HashSet<String> cache = mServiceCaches
									.get(serviceType);
							// The listener is told even when the name was not in the cache.
							if (cache != null) {
								cache.remove(serviceName);
								DiscoveryListener listener = mDiscoverMap
										.get(serviceType);
								if (listener != null) {
									ServiceInfo info = new ServiceInfo();
									info.name = serviceName;
									listener.onServiceRemoved(info);
								}
							}
						}
					}
				} catch (SocketTimeoutException e) {
					// nothing received within the socket timeout; poll again
				} catch (NumberFormatException e) {
					// message with a non-numeric field; skip it
					Log.w(TAG, "malformed message: " + e.getMessage());
				} catch (IOException e) {
					// Also reached when close shuts the socket while receive is blocked; the loop
					// then exits on the interrupt flag.
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Only seeds the send packet; each send swaps in the message bytes with setData.
	 */
	byte[] sendData = new byte[256];

	private Runnable mDiscover = new Runnable() {
		@Override
		public void run() {
			DatagramPacket sendPacket = new DatagramPacket(sendData,
					sendData.length);
			String message;
			// ConcurrentHashMap's key view lets keys be removed while this loop walks it.
			Set<String> pendingKeys = mPendingQueries.keySet();
			for (String key : pendingKeys) {
				int count = mPendingQueries.get(key);
				message = "DISCOVER " + key;
				Log.d(TAG, "send : " + key);
				sendPacket.setAddress(mGroupAddress);
				sendPacket.setPort(MULTICAST_PORT);
				sendPacket.setData(message.getBytes());
				sendPacket.setLength(message.getBytes().length);
				try {
					mSocket.send(sendPacket);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// With the starting count of 5, a type with no reply is queried five times, two
				// seconds apart.
				if (--count <= 0) {
					mPendingQueries.remove(key);
				} else {
					mPendingQueries.put(key, count);
				}
			}
			// Reposts itself only while some type still has sends left, so the chain ends on its
			// own.
			if (!mPendingQueries.isEmpty()) {
				mSendHandler.postDelayed(this, 2000);
			}

		}

	};

	private void init(InetAddress address) throws IOException, Exception {

		mAddress = address;
		mGroupAddress = InetAddress.getByName(GROUP_IP);
		mSocket = new MulticastSocket(MULTICAST_PORT);
		// Sends leave through the interface that owns the given address.
		mSocket.setInterface(mAddress);
		mSocket.setTimeToLive(255);
		mSocket.setSoTimeout(1000);
		// Passing true asks the socket to turn multicast loopback off.
		mSocket.setLoopbackMode(true);
		mSocket.joinGroup(new InetSocketAddress(GROUP_IP, MULTICAST_PORT),
				NetworkInterface.getByInetAddress(mAddress));
		// Looked up again after joinGroup; a null result aborts init and create then returns null.
		NetworkInterface netIf = NetworkInterface.getByInetAddress(mAddress);
		if(netIf == null) {
			Log.e(TAG, "NetworkInterface.getByInetAddress(mAddress) return null!!!" );
			throw new Exception("Fail to Get NetworkInterface ");
		}
		List<InterfaceAddress> interfaceAddresses = netIf
				.getInterfaceAddresses();
		for (InterfaceAddress addr : interfaceAddresses) {
			// Matched by address string, so the prefix comes from the entry for this exact IPv4
			// address.
			if (addr.getAddress().getHostAddress()
					.equals(mAddress.getHostAddress())) {
				mSubNetMask = addr.getNetworkPrefixLength();
				mNetworkId = parsNeworkId(mAddress.getHostAddress(),
						mSubNetMask);
				Log.d(TAG, "prefix " + addr.getNetworkPrefixLength());
				break;
			}
		}

		mDiscoverMap = new ConcurrentHashMap<String, DiscoveryListener>();

		mServiceCaches = new ConcurrentHashMap<String, HashSet<String>>();

		mPendingQueries = new ConcurrentHashMap<String, Integer>();

		mWorkerThread = new Thread(mWorker, "recv_thread");
		mWorkerThread.start();
		mSendThread = new HandlerThread("send_thread");
		mSendThread.start();
		// Runs mDiscover on the send thread's looper, so sends never share a thread with receives.
		mSendHandler = new Handler(mSendThread.getLooper());
		Log.d(TAG,"init..");
	}

	// network id from a dotted IPv4 address and a prefix length
	private int parsNeworkId(String ipAddrStr, short prefix) {
		int ipAddr = 0;
		String[] fields = ipAddrStr.split("[.]");
		if (fields.length != 4) {
			return 0;
		}
		int mask = 0xffffffff << (32 - prefix);
		ipAddr |= ((Integer.valueOf(fields[0]) & 0xff) << 24) & mask;
		ipAddr |= ((Integer.valueOf(fields[1]) & 0xff) << 16) & mask;
		ipAddr |= ((Integer.valueOf(fields[2]) & 0xff) << 8) & mask;
		ipAddr |= (Integer.valueOf(fields[3]) & 0xff) & mask;
		return ipAddr;
	}

	private int parseNetworkId(String ipAddrStr, String mask) {
		int ipAddr = 0;
		String[] ipFields = ipAddrStr.split("[.]");
		String[] maskFields = mask.split("[.]");
		// Any non-IPv4 address or mask gives 0.
		if (ipFields.length != 4 || ipFields.length != maskFields.length) {
			return 0;
		}

		ipAddr |= ((Integer.valueOf(ipFields[0]) & Integer
				.valueOf(maskFields[0])) << 24);
		ipAddr |= ((Integer.valueOf(ipFields[1]) & Integer
				.valueOf(maskFields[1])) << 16);
		ipAddr |= ((Integer.valueOf(ipFields[2]) & Integer
				.valueOf(maskFields[2])) << 8);
		ipAddr |= (Integer.valueOf(ipFields[3]) & Integer
				.valueOf(maskFields[3]));
		return ipAddr;
	}

	public void discoverService(String serviceType, DiscoveryListener listener) {
		mDiscoverMap.put(serviceType, listener);
		// Calling again for a known type replaces its listener and resets its count to 5.
		mPendingQueries.put(serviceType, 5);
		// One send chain serves every pending type; a run already queued is replaced.
		mSendHandler.removeCallbacks(mDiscover);
		mSendHandler.post(mDiscover);
	}

	/**
	 * Leaves any pending count in place, so remaining DISCOVER sends for the type still go out.
	 */
	public void stopDiscoverService(String serviceType) {
		mDiscoverMap.remove(serviceType);
		mServiceCaches.remove(serviceType);
	}

	// init may fail after opening the socket; the port is let go.
	private void closeSocket() {
		if (mSocket != null) {
			mSocket.close();
		}
	}

	/**
	 * Quitting the send looper drops queued DISCOVER runs; the interrupt is set before the socket
	 * closes so the worker's loop check ends it.
	 */
	public void close() {
		Log.i(TAG, "close");
		mDiscoverMap.clear();
		mServiceCaches.clear();
		mSendThread.quit();
		mWorkerThread.interrupt();
		mSocket.close();
		// A later create builds and binds a fresh instance.
		sInstance = null;
	}

}
