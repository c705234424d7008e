/*
 * Routes Flutter method-channel calls to Android platform actions, picking one of three command
 * sets from the constructor's kind value. Kind 0 handles the landscape lock and APK installation
 * with its install-permission checks. Kind 1 handles audio-session notifications,
 * notification-channel and background-restriction checks, and the settings screens for them. Every
 * other kind starts or stops the connection foreground service. Unknown method names answer
 * notImplemented, and the only state shared across calls lives on the activity: the landscape flag
 * and the pending session id.
 */
package app.bridge

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.mivatix.kvm.MainActivity
import com.mivatix.kvm.audio.StreamAudioForegroundService
import com.mivatix.kvm.stream.StreamConnectionForegroundService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class KvmPlatformChannelHandler(
  @JvmField val activity: MainActivity,
  @JvmField val kind: Int,
) : MethodChannel.MethodCallHandler {
  override fun onMethodCall(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    // Branch order matters here: 0 matches first, then !in 0..1 takes negatives and 2 upward, so
    // the final else is reached only when kind is 1.
    when (kind) {
      0 -> {
        when (call.method) {
          "setLandscapeLock" -> {
            // A missing isLocked produces an INVALID_ARGUMENT error and leaves the activity's
            // current lock and orientation untouched.
            val isLocked = call.argument<Boolean>("isLocked")
            if (isLocked != null) {
              activity.landscapeLocked = isLocked
              activity.applyOrientation()
              result.success(null)
            } else {
              result.error("INVALID_ARGUMENT", "isLocked is null", null)
            }
          }
          "installApk" -> {
            val filePath = call.argument<String>("filePath")
            if (filePath != null) {
              // Inside this block, a missing file, a denied install permission and any thrown
              // exception all reply success(false). Only a null path becomes a channel error.
              val success = try {
                Log.d("MainActivity", "installApk: filePath=$filePath")
                val file = File(filePath)
                if (!file.exists()) {
                  Log.e("MainActivity", "installApk: File does not exist: $filePath")
                  false
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                  activity.packageManager.canRequestPackageInstalls()
                ) {
                  // Below API 26 there is no per-app install permission, so for example SDK 25
                  // skips canRequestPackageInstalls and comes straight here. The content URI uses
                  // the authority packageName + ".fileprovider". FileProvider throws if the file
                  // is outside its configured paths, and the catch turns that into false.
                  val uriForFile = FileProvider.getUriForFile(
                    activity,
                    activity.packageName + ".fileprovider",
                    file,
                  )
                  val intent = Intent(Intent.ACTION_VIEW)
                  intent.setDataAndType(uriForFile, "application/vnd.android.package-archive")
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                  // The read grant lets the installer open the content URI it is handed. NEW_TASK
                  // starts it as a separate task.
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                  activity.startActivity(intent)
                  Log.d("MainActivity", "installApk: Installation intent started successfully")
                  // true only means the installer screen was launched; it says nothing about
                  // whether the user finishes the install.
                  true
                } else {
                  Log.e(
                    "MainActivity",
                    "installApk: Cannot request package installs. User needs to grant permission.",
                  )
                  false
                }
              } catch (e: Exception) {
                Log.e("MainActivity", "installApk: Failed to install APK", e)
                false
              }
              result.success(success)
            } else {
              result.error("INVALID_ARGUMENT", "filePath is null", null)
            }
          }
          "canRequestPackageInstalls" -> {
            // Before API 26, installs from unknown sources are not gated per app, so the answer is
            // simply true.
            val can =
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.packageManager.canRequestPackageInstalls()
              } else {
                true
              }
            result.success(can)
          }
          "openInstallPermissionSettings" -> {
            try {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                // The package: URI points the unknown-sources screen at this app's own entry
                // instead of the general list.
                intent.data = Uri.parse("package:" + activity.packageName)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                Log.d("MainActivity", "openInstallPermissionSettings: Opened settings")
              }
            } catch (e: Exception) {
              Log.e("MainActivity", "openInstallPermissionSettings: Failed to open settings", e)
            }
            // The reply is null in every case, including below API 26 where no screen opens and
            // when startActivity throws, so the caller cannot tell whether settings opened.
            result.success(null)
          }
          else -> result.notImplemented()
        }
      }

      // 2 及其他取值：连接前台服务
      !in 0..1 -> {
        when (call.method) {
          "start" -> {
            // A missing deviceLabel becomes an empty string, so the START intent always carries
            // the device_label extra.
            val deviceLabel = call.argument<String>("deviceLabel") ?: ""
            val intent = Intent(activity, StreamConnectionForegroundService::class.java)
            intent.action = "com.mivatix.kvm.stream.START"
            intent.putExtra("device_label", deviceLabel)
            activity.startService(intent)
            result.success(null)
          }
          "stop" -> {
            // stop ends the service directly with stopService, so no action intent reaches it,
            // unlike the audio service's STOP path in kind 1.
            activity.stopService(Intent(activity, StreamConnectionForegroundService::class.java))
            result.success(null)
          }
          else -> result.notImplemented()
        }
      }

      else -> {
        // All arguments are parsed up front for every method in this set, even for methods that
        // ignore them. If arguments is not a map, args is null and every value takes its default.
        // Numbers go through Number.toLong, so a sessionId of 42 sent as an Int becomes 42L.
        val args = call.arguments as? Map<*, *>
        val sessionId = (args?.get("sessionId") as? Number)?.toLong()
        val deviceIp = (args?.get("deviceIp") as? String).orEmpty()
        val device = (args?.get("deviceName") as? String).orEmpty()
        val sessionStartedAtMs = (args?.get("sessionStartedAtMs") as? Number)?.toLong()
        // When a key is absent or has the wrong type, speaker and audio focus default to on, every
        // microphone flag defaults to off, and the reason defaults to empty.
        val speakerEnabled = args?.get("speakerEnabled") as? Boolean ?: true
        val microphoneAvailable = args?.get("microphoneAvailable") as? Boolean ?: false
        val microphoneEnabled = args?.get("microphoneEnabled") as? Boolean ?: false
        val microphoneSwitching = args?.get("microphoneSwitching") as? Boolean ?: false
        val reconnectReason = args?.get("reason") as? String ?: ""
        val requestAudioFocus = args?.get("requestAudioFocus") as? Boolean ?: true

        when (call.method) {
            "checkBackgroundNotificationChannel" -> {
                // 检查通知渠道状态
                // 在 Android 8.0+ 上，通知渠道一旦创建，用户可能通过系统设置禁用它
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager = activity.getSystemService(NotificationManager::class.java)
                    var channel: NotificationChannel? = null
                    
                    // Ids are checked in list order and the loop stops at the first restricted
                    // channel. Only whether one was found decides the reply, not which one.
                    val channelIds = listOf(
                        "touchkvm_session_controls_v3",
                        "glkvm_remote_connection"
                    )
                    
                    // 查找被禁用（IMPORTANCE_NONE）或锁屏隐藏（VISIBILITY_SECRET）的渠道
                    for (channelId in channelIds) {
                        val foundChannel = notificationManager.getNotificationChannel(channelId)
                        if (foundChannel != null &&
                            (foundChannel.importance == NotificationManager.IMPORTANCE_NONE ||
                                foundChannel.lockscreenVisibility == Notification.VISIBILITY_SECRET)
                        ) {
                            channel = foundChannel
                            break
                        }
                    }
                    
                    if (channel != null) {
                        result.success(false)
                    } else {
                        // 没有受限的渠道（或渠道不存在）
                        result.success(true)
                    }
                } else {
                    // Android 8.0 以下版本不支持通知渠道，总是返回正常
                    result.success(true)
                }
            }
          "showPlaying" -> {
            // The four show* calls differ only in the action string and the last argument. Playing
            // and paused pass null, so reconnectReason reaches the service only for the
            // reconnecting and disconnected states.
            MainActivity.startStreamAudioService(activity,
              deviceIp,
              sessionId,
              requestAudioFocus,
              device,
              sessionStartedAtMs,
              speakerEnabled,
              microphoneAvailable,
              microphoneEnabled,
              microphoneSwitching,
              "com.mivatix.kvm.audio.SHOW_PLAYING",
              null,
            )
            result.success(null)
          }
          "showPaused" -> {
            MainActivity.startStreamAudioService(activity,
              deviceIp,
              sessionId,
              requestAudioFocus,
              device,
              sessionStartedAtMs,
              speakerEnabled,
              microphoneAvailable,
              microphoneEnabled,
              microphoneSwitching,
              "com.mivatix.kvm.audio.SHOW_PAUSED",
              null,
            )
            result.success(null)
          }
          "showReconnecting" -> {
            MainActivity.startStreamAudioService(activity,
              deviceIp,
              sessionId,
              requestAudioFocus,
              device,
              sessionStartedAtMs,
              speakerEnabled,
              microphoneAvailable,
              microphoneEnabled,
              microphoneSwitching,
              "com.mivatix.kvm.audio.SHOW_RECONNECTING",
              reconnectReason,
            )
            result.success(null)
          }
          "showDisconnected" -> {
            MainActivity.startStreamAudioService(activity,
              deviceIp,
              sessionId,
              requestAudioFocus,
              device,
              sessionStartedAtMs,
              speakerEnabled,
              microphoneAvailable,
              microphoneEnabled,
              microphoneSwitching,
              "com.mivatix.kvm.audio.SHOW_DISCONNECTED",
              reconnectReason,
            )
            result.success(null)
          }
          "stop" -> {
            // 停止音频前台服务
            val stopIntent = Intent(activity, StreamAudioForegroundService::class.java).apply {
              // Stopping sends a STOP action through startService rather than calling stopService,
              // so the running service receives the intent. The session_id extra is attached only
              // when sessionId is non-null.
              action = "com.mivatix.kvm.audio.STOP"
              if (sessionId != null) putExtra("session_id", sessionId)
            }
            activity.startService(stopIntent)
            result.success(null)
          }
          "checkBackgroundExecutionRestriction" -> {
            // 检查后台执行限制（Android 9+ / API 28+）
            val isRestricted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
              // isBackgroundRestricted exists only from API 28, so older versions always report
              // false, meaning not restricted.
              val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
              activityManager.isBackgroundRestricted
            } else {
              false
            }
            result.success(isRestricted)
          }
          "openBackgroundExecutionSettings" -> {
            // 打开应用详情页面（后台执行限制在此设置）
            val success = try {
              // true only means startActivity did not throw. If no activity handles the intent,
              // the exception is logged and the reply becomes false.
              val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${activity.packageName}")
              }
              activity.startActivity(intent)
              true
            } catch (e: Exception) {
              Log.e("MainActivity", "Failed to open background execution settings", e)
              false
            }
            result.success(success)
          }
          "openBackgroundNotificationSettings" -> {
            // 打开应用通知设置页面
            val success = try {
              val intent = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                  // Android 8.0+: 尝试打开具体渠道的设置页面
                  val notificationManager = activity.getSystemService(NotificationManager::class.java)
                  
                  // 查找存在的渠道
                  val channelIds = listOf("touchkvm_session_controls_v3", "glkvm_remote_connection")
                  // mapNotNull drops channels that were never created. The pick is then the first
                  // restricted channel, else the first existing channel in list order, else the
                  // app-wide notification page when none exist. For example, if only
                  // glkvm_remote_connection exists and is enabled, its channel page opens.
                  val channels = channelIds.mapNotNull { id ->
                    notificationManager.getNotificationChannel(id)
                  }
                  val channel = channels.firstOrNull { channel ->
                    // 优先返回被禁用或锁屏隐藏的渠道
                    channel.importance == NotificationManager.IMPORTANCE_NONE ||
                    channel.lockscreenVisibility == Notification.VISIBILITY_SECRET
                  } ?: channels.firstOrNull()
                  
                  if (channel != null) {
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                      putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                      putExtra(Settings.EXTRA_CHANNEL_ID, channel.id)
                    }
                  } else {
                    // 如果找不到渠道，打开整体通知设置页面
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                      putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    }
                  }
                }
                else -> {
                  // Android 8.0 以下：打开应用详情页面
                  Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}"),
                  )
                }
              }
              
              activity.startActivity(intent)
              true
            } catch (e: Exception) {
              Log.e("MainActivity", "Failed to open background notification settings", e)
              false
            }
            result.success(success)
          }
          "consumeMicrophonePermissionRequest" -> {
            // The reply is sent before the field is cleared, which makes this a one-time read. The
            // first call returns the pending id, possibly null, and later calls return null until
            // the activity sets it again.
            val pendingId = activity.pendingSessionId
            result.success(pendingId)
            activity.pendingSessionId = null
          }
          else -> result.notImplemented()
        }
      }
    }
  }
}
