/*
 * Blocks entry to the app until four runtime permissions are held. Each onResume checks storage,
 * contacts, camera and phone access; if all are granted, LauncherActivity starts, and if not, a
 * dialog that cannot be cancelled offers to request them or exit. The request goes through
 * PermissionsManager, which gets results from onRequestPermissionsResult and then calls the grant
 * or denial callback. A grant routes to the main screen when login info exists, otherwise to
 * domain input. A denial shows the dialog again only when the manager reports that a rationale
 * should be shown.
 */
package com.brilerix.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.brilerix.R;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.util.PermissionsManager;
import com.brilerix.im.util.PermissionsResultAction;
import com.brilerix.ui.dialogs.TiDialogGlobal;

public class PermissionActivity extends Activity {
    private Handler _handler;
    /**
     * Static, so it lasts for the whole process: only the first grant in a process waits 300 ms
     * before opening the main screen.
     */
    private static boolean _firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        _handler = new Handler();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again whenever this screen returns to the front, including after the
        // permission prompt or the settings screen, so the check is repeated each time.
        if (checkPermission()) {
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
        } else {
            TiDialogGlobal dialog = new TiDialogGlobal(this, TiDialogGlobal.NOR);
            dialog.setTiDialogTitle("需要授权");
            dialog.setCancelable(false);
            dialog.setContentMessage("没有您的授权，不能正常运行，请您授权许可~");
            dialog.setRightTextAndClickListener("开始授权", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermission();
                    dialog.dismiss();
                }
            });
            dialog.setLeftTextAndClickListener("退出", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ends the whole process, not just this activity.
                    System.exit(0);
                }
            });
            dialog.show();

        }
    }

    /**
     * 已有登录信息则进入主界面，否则跳转输入域名页面
     */
    private void initActivity() {
        // Without login info, the domain input screen opens without being kept in the back stack,
        // and this screen finishes.
        if (LoginInfo.getInstance() != null) {
            if (_firstLoad) {
                // The delay applies once per process; _firstLoad is cleared right after posting,
                // so later grants open the main screen at once.
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMainActivity();
                    }
                }, 300);
                _firstLoad = false;
            } else
                showMainActivity();
        } else {//跳转输入域名页面
            Intent intent = new Intent(this, InputDomainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        }
    }

    private void showMainActivity() {
        // onResume may have opened it already, once the grant brought this screen back.
        if (isFinishing()) return;
        startActivity(new Intent(this, LauncherActivity.class));
        finish();
    }

    /**
     * 检查是否有读写、联系人、相机和电话等权限
     *
     * @return 是否有相关权限
     */
    private boolean checkPermission() {
        return PermissionsManager.getInstance().hasAllPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
    }

    /**
     * 请求权限
     */
    private void requestPermission() {
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                initActivity();
            }

            @Override
            public void onDenied(String permission) {
                // The same four permissions are passed as in checkPermission; if the manager
                // reports no rationale, nothing is shown here and the screen stays as it is.
                if (PermissionsManager.getInstance().shouldShowRequestPermissionRationale(PermissionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE)) {
                    reRequestPermission();
                }
            }
        });
    }


    /**
     * 如果请求权限框未受到拒绝，而没有权限的时候
     */
    private void reRequestPermission() {
        // The dialog is shown again only if at least one of the four permissions is still missing.
        if (!checkPermission()) {
            TiDialogGlobal dialog = new TiDialogGlobal(this, TiDialogGlobal.NOR);
            dialog.setTiDialogTitle("需要授权");
            dialog.setCancelable(false);
            dialog.setContentMessage("没有您的授权，不能正常运行，请您授权许可~");
            dialog.setRightTextAndClickListener("开始授权", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermission();
                    dialog.dismiss();
                }
            });
            dialog.setLeftTextAndClickListener("退出", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.exit(0);
                }
            });
            dialog.show();
        }
    }

    /**
     * 跳转到系统权限界面
     */
    private void goSystemPermission() {
        TiDialogGlobal dialog = new TiDialogGlobal(this, TiDialogGlobal.NOR);
        dialog.setTiDialogTitle("需要授权");
        dialog.setCancelable(false);
        dialog.setContentMessage("没有您的授权，不能正常运行，请您授权许可~");
        dialog.setRightTextAndClickListener("打开权限管理", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's page in system settings, where permissions can be granted by
                // hand; on return, onResume checks them again.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.setLeftTextAndClickListener("退出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.exit(0);
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results must be passed to PermissionsManager, or the onGranted and onDenied callbacks in
        // requestPermission would never run.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
}
