/*
 * Sends a video URL to a screen in one of two ways. The first is a remote client chosen in the
 * DeviceListView, reached through a signed-in API request. The second is a DLNA renderer on the
 * local network, driven through UPnP. refreshDLNADevices starts a ControlPoint search on its own
 * thread; its listener keeps MediaRenderer devices in the shared devices vector, one per location,
 * and posts a list rebuild to the UI thread. Tapping part of a device row casts to it on a
 * background task by setting the AVTransport URI and then sending Play. Both paths show an
 * interstitial ad first, and onDestroy stops the search.
 */
package app.ui2;

import app.ads.api.AdManager;
import app.net.callback.ResponseCallback;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.signin.SignInHelper;
import app.util.TaskRunner;
import app.util.UiUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JRecyclerView;
import com.ralrelor.component.DeviceListView;

import java.util.Vector;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;

public final class CastHelper extends ProxyActivity {

  // 投屏设备列表
  private DeviceListView sendView;
  // 待发送的url
  private String videoUrl;
  /**
   * Volatile because it is replaced on the UI thread but started and searched from the background
   * thread in refreshDLNADevices.
   */
  private volatile ControlPoint controlPoint;
  /**
   * Shared between the UPnP listener thread, which adds to it, and the UI thread, which iterates
   * it in fillDeviceAdapter; both iterate it holding its lock.
   */
  private Vector<Device> devices = new Vector<>();
  private JRecyclerView deviceList;

  /**
   * Static bridge the UPnP listener uses to reach fillDeviceAdapter. It touches views, so callers
   * must be on the UI thread; the listener posts it there.
   */
  static void rebuildDeviceList(final CastHelper activity) {
    activity.fillDeviceAdapter();
  }

  /**
   * Posts the chosen clientId and the videoUrl from the launch intent. Only onSuccess is
   * overridden here, and it shows a toast.
   */
  private void sendRemote(String clientId) {

    JSONObject rawData = new JSONObject();
    rawData.put("clientId", clientId);
    rawData.put("videoUrl", videoUrl);

    SignInHelper.signInWithLoading(getActivity(), "https://api.vendor.example/ralrelor/core/sendVideo/v1", rawData, new ResponseCallback() {
      @Override public void onSuccess(JSONObject data, int respCode) {
        Toast.makeText(CastHelper.this.getActivity(), "cast sucess", Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * The send is passed as the callback to showInterstitial, so the request is made from the ad
   * step rather than directly.
   */
  private void sendRemoteAfterAd(String clientId) {
    AdManager.showInterstitial(getActivity(), () -> sendRemote(clientId));
  }

  /**
   * Rebuilds the rows from scratch. Each row is added with false, and one notifyDataSetChanged
   * follows the loop. The loop holds the devices lock so the listener thread cannot add while it
   * iterates, which would make the Vector iterator throw ConcurrentModificationException.
   */
  private void fillDeviceAdapter() {
    deviceList.getAdapter().clearItems(false);
    synchronized (devices) {
      for (Device device : devices) {
        JSONObject item = new JSONObject();
        item.put("title", device.getFriendlyName());
        item.put("subtitle", device.getManufacture());
        // The Device itself rides in the row so sendTo can read it back when that row is tapped.
        item.put("device", device);
        deviceList.addItem(item, LayoutIds.itemCastDevice, false);
      }
    }
    deviceList.getAdapter().notifyDataSetChanged();
  }

  public static void launch(Context context, String videoUrl) {
    Intent intent = ActivityProxy.createIntent(context, CastHelper.class);
    intent.putExtra("videoUrl", videoUrl);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activityCast);

    // Null if the screen was started without the extra.
    videoUrl = getIntent().getStringExtra("videoUrl");

    sendView = getView(ViewIds.deviceListView, DeviceListView.class);
    deviceList = getView(ViewIds.deviceRecyclerView, JRecyclerView.class);

    // Remote path: the selected client gets the URL through the server after the ad.
    sendView.setOnSendListener((clientId) -> sendRemoteAfterAd(clientId));
    deviceList.setOnListClickListener(new JRecyclerView.ItemClickListener() {

      // Runs the DLNA cast in a task with a "casting..." dialog. The task returns null on success
      // and an error message otherwise; onFinished turns either result into a toast.
      private void sendTo(JSONObject item) {

        TaskRunner.TaskOptions options = new TaskRunner.TaskOptions();
        options.showDialog = true;
        options.message = "casting...";
        TaskRunner.execute(getActivity(), options, new TaskRunner.TaskCallback() {

          @Override public Object doInBackground(TaskRunner.LoadingTask task) {

            try {
              Device device = (Device) item.get("device");

              Service transportService = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
              Action transportAction = transportService.getAction("SetAVTransportURI");
              if (transportAction == null) {
                return "cast fail: transportAction not found";
              }
              // SetAVTransportURI must succeed before Play is sent, since Play acts on the URI
              // just loaded. InstanceID 0 and Speed 1 are the usual AVTransport arguments.
              transportAction.setArgumentValue("InstanceID", 0);
              transportAction.setArgumentValue("CurrentURI", videoUrl);
              boolean transportResult = transportAction.postControlAction();
              if (transportResult) {
                Action action = transportService.getAction("Play");
                if (action == null) {
                  return "cast fail: play action not found";
                }
                action.setArgumentValue("InstanceID", 0);
                action.setArgumentValue("Speed", 1);
                if (!action.postControlAction()) {
                  return "cast fail to play: " + action.getStatus().getDescription();
                }
              } else {
                // The renderer's own status description explains why it refused the URI.
                return "cast fail to transport: " + transportAction.getStatus().getDescription();
              }

            } catch (Exception e) {
              // Any exception becomes a "cast fail: " message, so onFinished still runs and
              // reports it.
              e.printStackTrace();
              return "cast fail: " + e.getMessage();
            }

            return null;
          }

          @Override public void onFinished(Object result) {
            if (result == null) {
              Toast.makeText(CastHelper.this.getActivity(), "cast success", Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(CastHelper.this.getActivity(), result.toString(), Toast.LENGTH_SHORT).show();
            }
          }
        });
      }

      // Whole-row taps do nothing; only onPartClick starts a cast.
      @Override public void onItemClick(View view, JSONObject data, int pos) {

      }

      @Override public void onPartClick(View view, final JSONObject item, int pos) {
        AdManager.showInterstitial(getActivity(), () -> sendTo(item));
      }
    });

    refreshDLNADevices(null);
  }

  /**
   * Restarts discovery. Any earlier control point is stopped, the device list is emptied on
   * screen, and a fresh ControlPoint with a new listener is started. onCreate calls this with a
   * null View.
   */
  public void refreshDLNADevices(View view) {
    if (controlPoint != null) {
      controlPoint.stop();
      controlPoint = null;
    }

    // Vector's own methods lock the same monitor used in the synchronized blocks, so clear needs
    // no extra block.
    devices.clear();
    fillDeviceAdapter();

    controlPoint = new ControlPoint();
    controlPoint.addDeviceChangeListener(new DeviceChangeListener() {

      private void refresh() {
        rebuildDeviceList(CastHelper.this);
      }

      @Override public void deviceAdded(Device device) {
        // Only media renderers are kept; other UPnP devices announced on the network are ignored.
        if ("urn:schemas-upnp-org:device:MediaRenderer:1".equals(device.getDeviceType())) {
          synchronized (devices) {
            // Devices are deduplicated by location. A renderer announced twice at the same
            // location is stored once, while two renderers at different locations are both kept.
            boolean exists = false;
            for (Device d : devices) {
              if (d.getLocation().equals(device.getLocation())) {
                exists = true;
                break;
              }
            }
            if (!exists) {
              devices.add(device);
            }
          }
          // The rebuild is posted even when the device was a duplicate; it then simply redraws the
          // same rows.
          UiUtils.runOnUiThread(getActivity(), this::refresh);

          Log.d("a", "投屏: Device was added, device name:" + device.getFriendlyName());
        }
      }

      @Override public void deviceRemoved(Device device) {
      }
    });

    // start and search do network I/O, so they run on a new thread instead of the UI thread.
    new Thread(new Runnable() {
      private void showSearchError(Exception e) {
        Toast.makeText(CastHelper.this.getActivity(), "search fail: " + e.getMessage(), Toast.LENGTH_SHORT).show();
      }

      @Override public void run() {
        Log.d("a", "投屏:开始搜索");
        try {
          controlPoint.start();
          controlPoint.search();
        } catch (Exception e) {
          e.printStackTrace();
          // The toast is posted to the UI thread because the failure is caught on the search
          // thread.
          UiUtils.runOnUiThread(getActivity(), () -> showSearchError(e));
        }
        Log.d("a", "投屏:搜索启动完成");
      }
    }).start();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The search's socket and its listener, which holds this screen, go with the screen.
    if (controlPoint != null) {
      controlPoint.stop();
      controlPoint = null;
    }
  }
}
