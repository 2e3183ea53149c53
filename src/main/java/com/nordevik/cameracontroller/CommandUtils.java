/*
 * Wraps the camera's plain-text HTTP endpoints: getting and switching the mode, recording and
 * capture, settings, listing and locking files, date and time, battery, firmware version, upgrade
 * and card format. Each request method builds a URL with buildHttpCgi or takes a full URL from the
 * caller, then opens its own HttpURLConnection with connect and read timeouts and reads the body
 * line by line. It turns HTTP 200 plus matching text into a return code, a boolean or values
 * written into a caller-supplied Config, RecordingInfo or list. Exceptions are caught and mapped
 * to STATUS_* codes or false rather than thrown. There is no shared mutable state, and each
 * connection is disconnected in a finally block, so calls do not depend on one another's order.
 */
package com.nordevik.cameracontroller;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds only static members and nested data classes. Each request method does blocking network I/O
 * through getResponseCode and readLine, so on Android it must be called off the main thread.
 */
public class CommandUtils {
	private static final String TAG = "CommandUtils";

	/**
	 * getMode returns one of MODE_OUT_OF_SERVICE, MODE_NO_CAM, MODE_BUSY, MODE_DV, MODE_DSC or
	 * MODE_MSC. DV, DSC and MSC sit on separate bits (0x10, 0x20, 0x40). MODE_DV_RECORDING is
	 * 0x11, MODE_DV with the low bit set, and getMode itself never produces it.
	 */
	static final public int MODE_OUT_OF_SERVICE = 0;
	static final public int MODE_NO_CAM = 1;
	static final public int MODE_BUSY = 80;
	static final public int MODE_DV = 0x10;
	static final public int MODE_DV_RECORDING = MODE_DV | 0x01;
	static final public int MODE_DSC = 0x20;
	static final public int MODE_MSC = 0x40;

	/**
	 * These are this class's own result codes, not raw HTTP codes, although 200 and 400 share
	 * values with HTTP. STATUS_IO_ERROR comes from an IOException and STATUS_BAD_REQUEST_ERROR
	 * from a MalformedURLException. STATUS_SERVER_ERROR or STATUS_ERROR is the starting value a
	 * method keeps when no success line arrives.
	 */
	static final public int STATUS_OK = 200;
	static final public int STATUS_ERROR = 400;
	static final public int STATUS_RECORD_STARTED = 202;
	static final public int STATUS_RECORD_STOPPED = 203;
	static final public int STATUS_IO_ERROR = 401;
	static final public int STATUS_BAD_REQUEST_ERROR = 402;
	static final public int STATUS_SERVER_ERROR = 403;

	/**
	 * Used only through the three-argument buildHttpCgi. setConfigsPost, setConfigsGet and the
	 * switchTo* methods take a complete URL instead, so this port does not apply to them.
	 */
	static final private int PORT = 80;
	/**
	 * Applied to both connect and read in the recording, capture and mode-switch calls. The other
	 * methods take the caller's timeout, or use fixed 10000 ms or 5000 ms values.
	 */
	static final private int OPERATION_TIMEOUT = 30000; // 30secs

	/**
	 * One named camera value. getConfigs fills name, current_value and list. getTime, getDateTime,
	 * getBattery and getVersion set only name, taken from the constants below, and current_value,
	 * leaving list untouched.
	 */
	static public class Config {
		static final public String VERSION_ALL = "Version";
		static final public String VER_9331 = "Ver9331";
		static final public String VER_A2S = "VerA2S";
		static final public String BATTERY = "Battery";
		static final public String DATETIME_ALL = "DateTime";
		static final public String DATETIME_TIME = "Time";
		static final public String DATETIME_DATE = "Date";

		public String name = "";
		public String current_value = "";
		/**
		 * Stays null unless getConfigs creates it. It then holds the allowed options, without the
		 * trailing element that became current_value.
		 */
		public ArrayList<String> list = null;
	}

	/**
	 * A caller-owned output holder. The methods write into it only when they find a matching line,
	 * so any field they do not set keeps its previous value.
	 */
	static public class RecordingInfo {
		public String mFileName = "";
		public boolean mRecording = false;
		public long mDuration = 0;
	}

	
	/**
	 * Gates the logging of each response line in the methods that test it. Some methods log
	 * response lines without checking it.
	 */
	static private final boolean LOG_RESPONSE = true;

	static final public String CGI_VERSION_A2S = "/cameraversion.txt";
	static final public String CGI_VERSION_9331 = "/wifiversion.txt";
	static final public String CGI_UPGRADE_9331 = "/upgrade.txt";
    static final public String CGI_POWER = "/power.txt";
    static final public String CGI_GET_TIME = "/datetime.txt";
    static final public String CGI_FORMAT_TF_CARD = "/format.txt";
	static final public String CGI_GET_MODE = "/getMode.txt";
	static final public String CGI_SWITCH_TO_PHOTO_MODE = "/toDSC.txt";
	static final public String CGI_SWITCH_TO_VIDEO_MODE = "/toDV.txt";
	static final public String CGI_SWITCH_TO_GALLERY_MODE = "/toMSC.txt";
	static final public String CGI_START_RECORDING = "/startDV.txt";
	static final public String CGI_STOP_RECORDING = "/stopDV.txt";
	static final public String CGI_CAPTURE = "/startDSC.txt";
	static final public String CGI_GET_RECORDING_STATUS = "/statusDV.txt";
	static final public String CGI_SETTINGS = "/settings.txt";
	static final public String CGI_START_LIVEVIEW = "/startPreview.txt";
	static final public String CGI_STOP_LIVEVIEW = "/stopPreview.txt";
	static final public String CGI_QUIT = "/quit.txt";
	
	/**
	 * Sends one GET to CGI_GET_MODE with the caller's timeout for both connect and read, and
	 * classifies the reply. It never throws: a malformed URL, an I/O failure or any HTTP code
	 * other than 200 or 409 yields MODE_OUT_OF_SERVICE.
	 */
	public static int getMode(String ipAddr, int timeout) {
		int mode = 0;
		String cgi = buildHttpCgi(ipAddr, PORT, CGI_GET_MODE);
		HttpURLConnection connection = null;

		try {
			URL url = new URL(cgi);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);

			Log.d(TAG, ">>" + url.toString());
			int resCode = connection.getResponseCode();
			Log.d(TAG, "http code" + resCode);
			switch (resCode) {
			case 200:
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;
				// Only the first body line is inspected. An empty body leaves mode at its initial
				// 0, which equals MODE_OUT_OF_SERVICE.
				if ( (line = reader.readLine()) != null) {
					if (LOG_RESPONSE) Log.d(TAG, "  "+ line);
					
					// These are substring tests and the first match wins, so their order decides
					// ties. A line containing both "DV" and "MSC" maps to MODE_DV, and a line with
					// none of the four markers maps to MODE_OUT_OF_SERVICE.
					if (line.contains("DV")) {
						mode = MODE_DV;
					} else if (line.contains("DSC")) {
						mode = MODE_DSC;
					} else if (line.contains("MSC")) {
						mode = MODE_MSC;
					} else if (line.contains("NO-CONN")) {
						mode = MODE_NO_CAM;
					} else {
						mode = MODE_OUT_OF_SERVICE;
					}
					
				}
				reader.close();
				break;
				
			// HTTP 409 (Conflict) is the only non-200 reply given its own meaning, MODE_BUSY.
			case 409:
				mode = MODE_BUSY;
				break;

			default:
				mode = MODE_OUT_OF_SERVICE;
				break;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			mode = MODE_OUT_OF_SERVICE;
		} catch (IOException e) {
			e.printStackTrace();
			mode = MODE_OUT_OF_SERVICE;
		} finally {
			// Runs on every path, including after a caught exception, so each call releases its
			// connection. A null check is needed because openConnection may never have been
			// reached.
			if (connection != null)
				connection.disconnect();
		}

		return mode;
	}

	/**
	 * Starts recording and scans the 200 body for the first line containing ".mp4" in any case. It
	 * expects that line to be "name,duration", fills info, marks it recording and returns
	 * STATUS_OK. A non-200 reply or a body without such a line returns STATUS_SERVER_ERROR and
	 * leaves info unchanged.
	 */
	public static int startRecording(String camIP, RecordingInfo info) {
		int status = STATUS_SERVER_ERROR;
		String cgi = buildHttpCgi(camIP, PORT, CGI_START_RECORDING);
		HttpURLConnection connect = null;
		try {
			URL url = new URL(cgi);
			connect = (HttpURLConnection) url.openConnection();
			connect.setReadTimeout(OPERATION_TIMEOUT);
			connect.setConnectTimeout(OPERATION_TIMEOUT);

			Log.d(TAG, ">> startRecording");
			int resCode = connect.getResponseCode();

			if (resCode == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connect.getInputStream()));
				String line = "";

				while ((line = reader.readLine()) != null) {
					if (LOG_RESPONSE) Log.d(TAG, "  " + line);

					// Upper-casing with Locale.US keeps the ".MP4" match independent of the device
					// locale; under Turkish rules, for example, "i" would not upper-case to "I".
					String upper = line.toUpperCase(Locale.US);
					if (upper.contains(".MP4")) {
						// Example: the line "CLIP0001.MP4,12" gives mFileName "CLIP0001.MP4" and
						// mDuration 12. Only the first two comma fields are read.
						String[] found = line.split(",");
						info.mFileName = found[0];
						info.mDuration = Integer.valueOf(found[1]);
						info.mRecording = true;
						status = STATUS_OK;
						break;
					}
				}

				reader.close();
			}

		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connect != null)
				connect.disconnect();
		}
		return status;
	}

	/**
	 * Stops recording and takes the first ".mp4" line, trimmed, as the file name. Only mFileName
	 * is written: mRecording and mDuration keep the values startRecording or getRecordingStatus
	 * left, so the caller resets them itself.
	 */
	public static int stopRecording(String camIP, RecordingInfo info) {
		int status = STATUS_SERVER_ERROR;
		String cgi = buildHttpCgi(camIP, PORT, CGI_STOP_RECORDING);
		HttpURLConnection connect = null;
		try {

			URL url = new URL(cgi);
			connect = (HttpURLConnection) url
					.openConnection();
			connect.setReadTimeout(OPERATION_TIMEOUT);
			connect.setConnectTimeout(OPERATION_TIMEOUT);

			Log.d(TAG, ">> stopRecording");
			int resCode = connect.getResponseCode();

			if (resCode == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connect.getInputStream()));
				String line = "";

				while ((line = reader.readLine()) != null) {
					if (LOG_RESPONSE) Log.d(TAG, "  " + line);

					String upper = line.toUpperCase(Locale.US);
					if (upper.contains(".MP4")) {
						// The whole trimmed line is stored, unlike startRecording, which keeps
						// only the text before the first comma.
						info.mFileName = line.trim();
						status = STATUS_OK;
						break;
					}
				}

				reader.close();
			}

		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connect != null)
				connect.disconnect();
		}
		return status;
	}

	/**
	 * Asks the recording-status endpoint and returns true only when a 200 body contains a ".mp4"
	 * line. Every failure, including exceptions, returns false, so a failure cannot be told apart
	 * from "not recording".
	 */
	public static boolean isRecording(String camIP) {
		boolean recording = false;
		String cgi = buildHttpCgi(camIP, PORT, CGI_GET_RECORDING_STATUS);
		HttpURLConnection connect = null;
		try {
			URL url = new URL(cgi);
			connect = (HttpURLConnection) url
					.openConnection();
			connect.setReadTimeout(OPERATION_TIMEOUT);
			connect.setConnectTimeout(OPERATION_TIMEOUT);

			Log.d(TAG, ">> recordingStatus");
			int resCode = connect.getResponseCode();

			if (resCode == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connect.getInputStream()));
				String line = "";

				while ((line = reader.readLine()) != null) {
					if (LOG_RESPONSE) Log.d(TAG, "  " + line);
					String upper = line.toUpperCase(Locale.US);
					if (upper.contains(".MP4")) {
						recording = true;
						break;
					}
				}

				reader.close();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connect != null)
				connect.disconnect();
		}
		return recording;
	}

	/**
	 * Queries the same endpoint as isRecording but fills info. It returns STATUS_OK for any 200
	 * reply, even when no ".mp4" line appears; in that case info is not touched, so a caller that
	 * needs a fresh answer should clear info first.
	 */
	public static int getRecordingStatus(String camIP, RecordingInfo info) {
		int status = STATUS_ERROR;
		String cgi = buildHttpCgi(camIP, PORT, CGI_GET_RECORDING_STATUS);
		HttpURLConnection connect = null;
		try {
			URL url = new URL(cgi);
			connect = (HttpURLConnection) url.openConnection();
			connect.setReadTimeout(OPERATION_TIMEOUT);
			connect.setConnectTimeout(OPERATION_TIMEOUT);

			Log.d(TAG, ">> recordingStatus");
			// t1 is taken before getResponseCode, which sends the request and waits for the
			// headers, and t2 after it. The difference therefore spans connecting plus the
			// camera's reply delay.
			long t1 = System.currentTimeMillis();
			int resCode = connect.getResponseCode();
			
			if (resCode == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connect.getInputStream()));
				String line = "";
				
				long t2 = System.currentTimeMillis();
				Log.i(TAG, "deley "+ (t2 - t1));
				
				while ((line = reader.readLine()) != null) {
					if (LOG_RESPONSE) Log.d(TAG, "  " + line);
					
					String upper = line.toUpperCase(Locale.US);
					if (upper.contains(".MP4")) {
						String[] found = line.split(",");
						info.mFileName = found[0];
						
						// add a second when half the round trip reached one second
						info.mDuration = Long.valueOf(found[1]);
						// Example: a round trip of 2500 ms gives 1250 >= 1000, so mDuration goes
						// from 12 to 13. A round trip of 1800 ms gives 900, and the reported value
						// is kept as is. The division is integer, so 1999 ms still gives 999 and
						// adds nothing.
						if ((t2-t1) / 2 >= 1000)
							info.mDuration += 1;
						
						info.mRecording = true;
						break;
					}
				}
				
				status = STATUS_OK;
				reader.close();
			}

		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connect != null)
				connect.disconnect();
		}
		return status;
	}

	
	// get all configurable items.
	public static ArrayList<Config> getConfigs(String serverIp) {
		// The result is never null. On a non-200 reply or any caught exception the list comes back
		// empty, or holds only the entries parsed before an I/O error.
		ArrayList<Config> settings = new ArrayList<Config>();
		String cgi = buildHttpCgi(serverIp, PORT, CGI_SETTINGS);
		Log.d(TAG, ">>" + cgi);
		HttpURLConnection connection = null;
		try {
			URL url = new URL(cgi);
			connection = (HttpURLConnection) url.openConnection();
			// Uses fixed 10-second connect and read timeouts rather than a caller value.
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			
			int resCode = connection.getResponseCode();			
			if(resCode == 200){
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					Log.d(TAG, "line:" + line);

					// The pipe is wrapped in a character class because split takes a regex, where
					// a bare "|" is an empty alternation and would split between every character.
					String[] lines = line.split("[|]");
					for (int i = 0; i < lines.length; i++) {
						// Only the text between the first and second "=" counts as the value. An
						// entry without "=", or with nothing after it, splits to one element and
						// is skipped.
						String[] kv = lines[i].split("=");

						if (kv.length > 1) {
							String[] vals = kv[1].split(",");

							Config opt = new Config();
							opt.name = kv[0];
							// Example: "Res=720P,1080P,1080P" gives name "Res", current_value
							// "1080P" and list [720P, 1080P]. A single value such as "Beep=on"
							// gives current_value "on" and an empty list, because vals.length - 1
							// is 0.
							opt.current_value = vals[vals.length - 1];
							opt.list = new ArrayList<String>(vals.length - 1);
							// last member is current_value
							for (int index = 0; index < vals.length - 1; index++) {
								opt.list.add(vals[index]);
							}
							settings.add(opt);
							
							Log.i(TAG, opt.name +"="+ opt.current_value +" "+ opt.list);
						}
					}
				}

				reader.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return settings;
	}


	/**
	 * POSTs value as the request body to cgi, which must be a complete URL. The body bytes use the
	 * platform default charset. Returns true on HTTP 200 whatever the body says, and false on any
	 * other code or a caught exception.
	 */
	public static boolean setConfigsPost(String cgi, String value) {
		boolean success = false;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(cgi);

			connection = (HttpURLConnection) url.openConnection();
			// setDoOutput(true) must come before getOutputStream. Writing and closing the body
			// before getResponseCode ensures the whole request is sent before the reply is read.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);

			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(value.getBytes());
			outputStream.flush();
			outputStream.close();

			int resCode = connection.getResponseCode();
			if (resCode == 200) {
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					if (LOG_RESPONSE) Log.d(TAG, line);
				}

				reader.close();
				success = true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return success;
	}
	
	/**
	 * Sends a GET to cgi with params as the query, where cgi is a complete URL. Returns true only
	 * when a 200 body has a line containing "OK".
	 */
	public static boolean setConfigsGet(String cgi, String params) {
		int status = STATUS_ERROR;
		HttpURLConnection connection = null;
		try {
			URL tmpUrl = new URL(cgi + "?" +params);
			// rebuild through URI so that the query gets escaped
			URI url = new URI(tmpUrl.getProtocol(), tmpUrl.getUserInfo(), 
                    tmpUrl.getHost(), tmpUrl.getPort(), tmpUrl.getPath(), 
                    tmpUrl.getQuery(), tmpUrl.getRef());
			connection = (HttpURLConnection) url.toURL().openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
	
			Log.d(TAG, ">> setConfigsGet " + url.toString());
			int resCode = connection.getResponseCode();	
			if (resCode == 200) {
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					Log.d(TAG, "  "+ line);
					if (line.contains("OK")) {
						status = STATUS_OK;
						break;
					}
				}

				reader.close();
			}

		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return status == STATUS_OK;

	}
	
	/**
	 * Despite the parameter name, ip must be a full URL, for example buildHttpCgi(host, 80,
	 * CGI_SWITCH_TO_VIDEO_MODE). Returns STATUS_OK only when a 200 body has a line containing
	 * "OK", and STATUS_ERROR for any other reply.
	 */
	public static int switchToDV(String ip) {
		int status = STATUS_ERROR;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(ip);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(OPERATION_TIMEOUT);
			connection.setConnectTimeout(OPERATION_TIMEOUT);
			
			Log.d(TAG, ">> toDV");
			int resCode = connection.getResponseCode();	
			if (resCode == 200) {
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					Log.d(TAG, "  "+ line);
					if (line.contains("OK")) {
						status = STATUS_OK;
						break;
					}
				}

				reader.close();
			}

		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return status;
	}
	
	/**
	 * Same flow as switchToDV, for the photo-mode URL. Without an "OK" line it returns
	 * STATUS_ERROR.
	 */
	public static int switchToDSC(String ip) {
		int status = STATUS_ERROR;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(ip);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(OPERATION_TIMEOUT);
			connection.setConnectTimeout(OPERATION_TIMEOUT);
			
			Log.d(TAG, ">> toDSC");
			int resCode = connection.getResponseCode();	
			if (resCode == 200) {
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					Log.d(TAG, "  " + line);
					if (line.contains("OK")) {
						status = STATUS_OK;
						break;
					}
				}

				reader.close();
			}

		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return status;
	}

	/**
	 * Same flow as switchToDV, but a non-200 reply or a body without "OK" returns
	 * STATUS_SERVER_ERROR, not STATUS_ERROR. A caller comparing against a particular failure code
	 * must allow for this difference.
	 */
	public static int switchToMSC(String ip) {
		int status = STATUS_SERVER_ERROR;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(ip);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(OPERATION_TIMEOUT);
			connection.setConnectTimeout(OPERATION_TIMEOUT);
			
			Log.d(TAG, ">> toMSC");
			int resCode = connection.getResponseCode();	
			if (resCode == 200) {
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line;
				Log.d(TAG, "<< toMSC resp");
				while ((line = reader.readLine()) != null) {
					Log.d(TAG, "  "+ line);
					if (line.contains("OK")) {
						status = STATUS_OK;
						break;
					}
				}
				reader.close();
			} else {
				Log.w(TAG, "switchToMSC error??");
			}
		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return status;
	}

	/**
	 * Triggers a still capture and stores the text before the first comma of the first ".jpg" line
	 * (any case) in info.mFileName, for example "IMG0007.JPG" from "IMG0007.JPG,1". mRecording and
	 * mDuration are not touched.
	 */
	public static int capture(String camIP, RecordingInfo info) {
		int status = STATUS_SERVER_ERROR;
		String cgi = buildHttpCgi(camIP, PORT, CGI_CAPTURE);
		HttpURLConnection connect = null;
		try {
			URL url = new URL(cgi);
			connect = (HttpURLConnection) url.openConnection();
			connect.setReadTimeout(OPERATION_TIMEOUT);
			connect.setConnectTimeout(OPERATION_TIMEOUT);

			Log.d(TAG, ">> capture");
			int resCode = connect.getResponseCode();

			if (resCode == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connect.getInputStream()));
				String line = "";

				while ((line = reader.readLine()) != null) {
					Log.d(TAG, "  "+ line);

					String upper = line.toUpperCase(Locale.US);
					if (upper.contains(".JPG")) {
						String[] found = line.split(",");
						info.mFileName = found[0];
						status = STATUS_OK;
						break;
					}

				}
				reader.close();
			}

		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connect != null)
				connect.disconnect();
		}
		return status;
	}

	/**
	 * Generic fire-and-check request: cmd is a path such as CGI_START_LIVEVIEW or CGI_QUIT,
	 * appended after the host and port. Returns STATUS_OK when a 200 body has a line containing
	 * "OK" (case-sensitive), and otherwise STATUS_SERVER_ERROR or an exception-mapped code.
	 */
	public static int processCommonCommand(String ipAddr, String cmd, int timeout) {
		int status = STATUS_SERVER_ERROR;
		HttpURLConnection connection = null;
		String cgi = buildHttpCgi(ipAddr, PORT, cmd);
		Log.d(TAG, ">>" + cgi);
		try {
			URL url = new URL(cgi);

			connection = (HttpURLConnection) url
					.openConnection();
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);
			int resCode = connection.getResponseCode();

			Log.d(TAG, ">>" + cgi + " code:" + resCode);
			if (resCode == 200) {
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					Log.d(TAG, "  "+ line);
					if (line.contains("OK")) {
						status = STATUS_OK;
						break;
					}
				}

				reader.close();
			}

		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return status;
	}
	
	
	//
	// Note : folders caller allocated
	// card problems are reported as status 221..225
	public static int listDCIM(String ipAddr, int timeout, boolean fastFormat, ArrayList<String> folders)
	{
		// Starts as STATUS_SERVER_ERROR, which is returned only for a non-200 reply.
		int status = STATUS_SERVER_ERROR;
		HttpURLConnection connection = null;
		String folderPath = "/DCIM/";
		String cgi = buildHttpCgi(ipAddr, PORT, folderPath + "?quick=" + (fastFormat ? "1" : "0"));
		Log.d(TAG, ">>" + cgi);
		try {		
			URL url = new URL(cgi);

			connection = (HttpURLConnection) url
					.openConnection();
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);
			int resCode = connection.getResponseCode();	
			
			if(resCode == 200){
				// Success is set as soon as the reply is 200, before the body is read. An empty
				// listing therefore returns STATUS_OK with no folders added, and a card-state line
				// overrides it.
				status = STATUS_OK;
				Log.d(TAG, " HTTH_OK, listing DCIM:");
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					if(line.length() == 0){
						continue;
					}
					
					Log.d(TAG, ">>" + line);					
					String lowLine = line.toLowerCase();
					// The first card-state line replaces the status and ends the loop through the
					// break below. Folder names read before it stay in folders.
					if(lowLine.contains("no card")){
						status = CamController.STATUS_NO_CARD;
					} else if(lowLine.contains("unformat")){
						status = CamController.STATUS_UNFORMAT;
					}else if(lowLine.contains("brokenca")){
						status = CamController.STATUS_BROKENCA;
					}else if(lowLine.contains("unsuppor")){
						status = CamController.STATUS_UNSUPPORT;
					}else if(lowLine.contains("less2g")){
						status = CamController.STATUS_LESS2G;
					}else if(lowLine.equals("not ready")){
						status = CamController.STATUS_NOT_READY;
					}else {
						// Any other non-empty line is a folder name. continue skips the break, so
						// listing goes on until the stream ends.
						folders.add(line);
						continue;
					}
					break;
				}

				reader.close();
			}
		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		
		return status;
	}

	//Note: caller should allocate fileNames
	// type: bit 1 asks for images, bit 2 for videos
	public static int listDCIMfolder(String ipAddr, String folder, int timeout, 
			int startIndex, int amount, int type, ArrayList<CamController.FileItem> fileNames)
	{
		// Fetches one page of a DCIM subfolder, starting at startIndex and holding at most amount
		// entries, appending a FileItem for each entry to fileNames. Returns STATUS_OK for a 200
		// reply, or CamController.STATUS_NOT_READY if a "not ready" line arrives, keeping any
		// items already added.
		HttpURLConnection connection = null;
 		int status = STATUS_ERROR;
 		
		StringBuilder params = new StringBuilder();
		// Example: type 3 sets both bits and appends "&image=1&video=1". Type 0 appends neither
		// filter.
		if((type & 1) == 1){
			params.append("&image=1");
		}
			
		if((type & 2) == 2){
			params.append("&video=1");
		}
		
		try {
			String path = String.format(Locale.US, "/DCIM/%s/", folder);
			URL url = new URL(buildHttpCgi(ipAddr, PORT, path+ "?limit="+amount+"&start="+startIndex) + params.toString());
			Log.d(TAG, ">>" + url);			
			
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);
			
			int resCode = connection.getResponseCode();		
			if(resCode == 200){
				status = STATUS_OK;
				Log.d(TAG, " HTTH_OK, listing file:");
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					if(line.length() == 0){
						continue;
					}
					
					if(line.equalsIgnoreCase("not ready")){
						status = CamController.STATUS_NOT_READY;
						break;
					}else{
						// name[,lock]
						String[] splits = line.split(",");
						CamController.FileItem item = new CamController.FileItem();
						if(splits.length > 0){
							item.name = splits[0];
							item.locked = false;
							// The item is added before its lock flag is read. Because the list
							// holds the same object, setting locked afterwards still shows in
							// fileNames.
							fileNames.add(item);
						}
						
						if(splits.length > 1){
							if(splits[1].equalsIgnoreCase("lock")){
								item.locked = true;
							}else{
								item.locked = false;
							}
						}
						
						// Fields after the second are logged and dropped.
						if(splits.length > 2){
							Log.w(TAG, "unhandle: "+ line);
						}
						
					}
				}
				Log.d(TAG, "total="+fileNames.size());
				reader.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			status = STATUS_BAD_REQUEST_ERROR;
		} catch (IOException e) {					
			e.printStackTrace();	
			status = STATUS_IO_ERROR;
		}finally{		
			if(connection != null)
				connection.disconnect();
		}
		
		return status;
		
	}
	
	// start lock/unlock file
	// action: 1 locks, anything else unlocks
	// filePath:path of file, relative
	// timeout: connect and read timeout
	public static int lockFile(String ipAddr, int action, String filePath, int timeout)
	{
		// Returns STATUS_ERROR on every failure, including exceptions; unlike most methods here,
		// it never returns STATUS_IO_ERROR or STATUS_BAD_REQUEST_ERROR.
		int status = STATUS_ERROR;
		HttpURLConnection connection = null;
		StringBuilder params = new StringBuilder();
		// filePath goes straight after ":80" in the URL, so it must start with "/". For example
		// "/DCIM/100MEDIA/A.MP4" with a lock action gives ".../DCIM/100MEDIA/A.MP4?action=lock".
		params.append(filePath);
		if(action == CamController.FILE_ACTION_LOCK)
			params.append("?action=lock");
		else
			params.append("?action=unlock");
		
		try {
			URL url = new URL(buildHttpCgi(ipAddr, PORT, params.toString()));
			Log.d(TAG, ">>" + url);			
			
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);
			
			int resCode = connection.getResponseCode();	
			if(resCode == 200){
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					// The whole body is read. Any line equal to "ok" ignoring case sets STATUS_OK,
					// and later lines cannot undo it.
					if (line.length() != 0 && line.equalsIgnoreCase("ok")) {
						status = STATUS_OK;
					}
					Log.d(TAG, "  "+ line);					
				}
				
				reader.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {					
			e.printStackTrace();	
		}finally{		
			if(connection != null)
				connection.disconnect();
		}
		
		return status;	
	}
	
	/**
	 * Reads the camera clock and splits the reply into two Configs: date receives the second field
	 * and time the fourth. Returns STATUS_OK only if some non-empty line has exactly four fields.
	 */
	public static int getTime(String ipAddr, int timeout, Config date, Config time)
	{
		int status = STATUS_SERVER_ERROR;
		HttpURLConnection connection = null;
         		
		String cgi = buildHttpCgi(ipAddr, PORT, CGI_GET_TIME);
		Log.d(TAG, ">>" + cgi);
		try {		
			URL url = new URL(cgi);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);
			
			int resCode = connection.getResponseCode();				
			if(resCode == 200){
				Log.d(TAG, " HTTH_OK");
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					if(line.length() == 0){
						continue;
					}
					
					Log.d(TAG, ">>" + line);
					// expects four fields: key=date,key=time
					String[] params =  line.replace(",", "=").split("=");
					// Each valid line overwrites both Configs. An invalid line after a valid one
					// is only logged, and STATUS_OK stands.
					if(params.length == 4){
						date.name = Config.DATETIME_DATE;
						date.current_value = params[1];
						time.name = Config.DATETIME_TIME;
						time.current_value = params[3];
						status = STATUS_OK;
					}else{
						Log.e(TAG, "invalid datetime return:"+ line);
					}					
				}

				reader.close();
			}
		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		
		return status;
	}
	
	/**
	 * Same request and parsing as getTime, but stores both values in one Config as "date,time".
	 * With "d=A,t=B" that is "A,B" under the name DATETIME_ALL.
	 */
	public static int getDateTime(String ipAddr, int timeout, Config datetime)
	{
		int status = STATUS_SERVER_ERROR;
		HttpURLConnection connection = null;
         		
		String cgi = buildHttpCgi(ipAddr, PORT, CGI_GET_TIME);
		Log.d(TAG, ">>" + cgi);
		try {		
			URL url = new URL(cgi);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);
			
			int resCode = connection.getResponseCode();				
			if(resCode == 200){
				Log.d(TAG, " HTTH_OK");
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					if(line.length() == 0){
						continue;
					}
					
					Log.d(TAG, ">>" + line);
					// expects four fields: key=date,key=time
					String[] params =  line.replace(",", "=").split("=");
					if(params.length == 4){
						datetime.name = Config.DATETIME_ALL;
						datetime.current_value = params[1] + "," + params[3];
						status = STATUS_OK;
					}else{
						Log.e(TAG, "invalid datetime return:"+ line);
					}					
				}

				reader.close();
			}
		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		
		return status;
	}
	
	/**
	 * Sets the clock with a GET whose query is params. Unlike setConfigsGet, params is appended
	 * without escaping, so the caller must pass text that is already URL-safe.
	 */
	public static int setTimeGet(String ipAddr, int timeout, String params)
	{		
		int status = STATUS_ERROR;
		HttpURLConnection connection = null;
         		
		String cgi = buildHttpCgi(ipAddr, PORT, CGI_GET_TIME+ "?"+params);
		Log.d(TAG, ">>" + cgi);
		try {		
			URL url = new URL(cgi);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);
			
			int resCode = connection.getResponseCode();	
			if(resCode == 200){
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					Log.d(TAG, "  "+ line);
					if (line.contains("OK")) {
						status = STATUS_OK;
						break;
					}
				}
				reader.close();
			}
		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		
		return status;
	}

	/**
	 * Sets the clock by sending data as a request body to the same datetime path.
	 * setDoOutput(true) makes HttpURLConnection send it as a POST. Returns STATUS_OK if any reply
	 * line contains "ok" in any case, and STATUS_SERVER_ERROR for a non-200 reply or no such line.
	 */
	public static int setTimePost(String ipAddr, int timeout, String data)
	{
		int status = STATUS_SERVER_ERROR;
		HttpURLConnection connection = null;
         	
		String cgi = buildHttpCgi(ipAddr, PORT, CGI_GET_TIME);
		Log.d(TAG, ">>" + cgi);
		try {		
			URL url = new URL(cgi);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setConnectTimeout(timeout);
			// Fixed-length mode declares data.length() characters as the body size, and getBytes
			// must write exactly that many bytes. data is therefore expected to use only
			// single-byte characters, such as ASCII.
			connection.setFixedLengthStreamingMode(data.length());
			
			OutputStream outputStream = new BufferedOutputStream(
					connection.getOutputStream());
			outputStream.write(data.getBytes());
			outputStream.flush();
			outputStream.close();
			
			
			int resCode = connection.getResponseCode();	
			if(resCode == 200){
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line;
				while ((line = reader.readLine()) != null) {
					// The whole reply is read with no break, so the connection is drained before
					// disconnect.
					if (line.toLowerCase(Locale.US).contains("ok")) {
						status = STATUS_OK;
					}
				}
				reader.close();
			}

		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null){
				Log.w(TAG, "disconnect post");
				connection.disconnect();			
			}
		}
		
		return status;
	}
	
	// get current power
	public static int getBattery(String ipAddr, int timeout, Config battery)
	{
		// A 200 reply counts as success no matter what the body holds. current_value ends up as
		// the last non-empty line, or null if there was none.
		int status = STATUS_SERVER_ERROR;
		HttpURLConnection connection = null;
         		
		String cgi = buildHttpCgi(ipAddr, PORT, CGI_POWER);
		Log.d(TAG, ">>" + cgi);
		try {		
			URL url = new URL(cgi);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);
			
			int resCode = connection.getResponseCode();				
			if(resCode == 200){
				status = STATUS_OK;
				Log.d(TAG, " HTTH_OK");
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;
				battery.name = Config.BATTERY;
				// Cleared before reading so a value from an earlier call cannot survive an empty
				// body.
				battery.current_value = null; 
				while ((line = reader.readLine()) != null) {
					if (line.length() == 0) {
						continue;
					}

					Log.d(TAG, ">>" + line);
					battery.current_value = line;
				}
				
                reader.close();
			}
		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		
		return status;
	}
	
	// get current firmware version
	public static int getVersion(String ipAddr, int timeout, boolean a2s, Config conf)
	{
		// a2s chooses both the endpoint (CGI_VERSION_A2S or CGI_VERSION_9331) and the name written
		// into conf. As with getBattery, HTTP 200 alone gives STATUS_OK, and current_value is the
		// last non-empty line, or null.
		int status = STATUS_SERVER_ERROR;
		HttpURLConnection connection = null;
         		
		String cmd = null;
		if(a2s)
			cmd = CGI_VERSION_A2S;
		else
			cmd = CGI_VERSION_9331;
		
		String cgi = buildHttpCgi(ipAddr, PORT, cmd);
		Log.d(TAG, ">>" + cgi);
		try {		
			URL url = new URL(cgi);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);
			
			int resCode = connection.getResponseCode();				
			if(resCode == 200){
				status = STATUS_OK;
				Log.d(TAG, " HTTH_OK");
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;
				if(a2s){
					conf.name = Config.VER_A2S;
				}else{
					conf.name = Config.VER_9331;
				}
				
				conf.current_value = null;
				while ((line = reader.readLine()) != null) {
					if (line.length() == 0) {
						continue;
					}

					Log.d(TAG, ">>" + line);
					conf.current_value = line;	
				}
				
                reader.close();
			}
		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		
		return status;
	}
	
	public static boolean upgrade9331(String ipAddr, int timeout)
	{
		// Returns true only when a 200 body has a line equal to "ok" ignoring case. A line merely
		// containing "ok" is not enough, and every failure maps to false.
		int status = STATUS_SERVER_ERROR;
		HttpURLConnection connection = null;

		String cgi = buildHttpCgi(ipAddr, PORT, CGI_UPGRADE_9331);
		Log.d(TAG, ">>" + cgi);
		try {		
			URL url = new URL(cgi);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);
			
			int resCode = connection.getResponseCode();
			if(resCode == 200){
				Log.d(TAG, " HTTH_OK");
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;

				while ((line = reader.readLine()) != null) {
					if (line.length() == 0) {
						continue;
					}

					Log.d(TAG, ">>" + line);
					if(line.equalsIgnoreCase("ok")){
						status = STATUS_OK;
						break;
					}
				}
				
                reader.close();
			}
		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return status == STATUS_OK;
	}
	
	public static boolean formatTfCard(String ipAddr, int timeout)
	{
		// Same request-and-confirm flow as upgrade9331, against the card-format endpoint: true
		// needs a line equal to "ok" ignoring case.
		int status = STATUS_SERVER_ERROR;
		HttpURLConnection connection = null;

		String cgi = buildHttpCgi(ipAddr, PORT, CGI_FORMAT_TF_CARD);
		Log.d(TAG, ">>" + cgi);
		try {		
			URL url = new URL(cgi);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);
			
			int resCode = connection.getResponseCode();
			if(resCode == 200){
				Log.d(TAG, " HTTH_OK");
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;

				while ((line = reader.readLine()) != null) {
					if (line.length() == 0) {
						continue;
					}

					Log.d(TAG, ">>" + line);
					if(line.equalsIgnoreCase("ok")){
						status = STATUS_OK;
						break;
					}
				}
				
                reader.close();
			}
		} catch (MalformedURLException e) {
			status = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			status = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return status == STATUS_OK;
	}
	
    public static String buildHttpCgi(String ipAddr, int port, String cgi) {
        return "http://" + ipAddr + ":" + port + cgi;
    }
    
    /**
     * Without an explicit port, java.net.URL uses the http default of 80 when a connection is
     * opened.
     */
    public static String buildHttpCgi(String ipAddr, String cgi) {
        return "http://" + ipAddr + cgi;
    }
}
