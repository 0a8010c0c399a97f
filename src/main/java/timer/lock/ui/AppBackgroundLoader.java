package timer.lock.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import droid.background.download.ServerCredentials;
import velrezo.applock.TimeBackGroundsActivity;
import model.BackgroundItem;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class AppBackgroundLoader {
    PackageManager packageManager;

    @SuppressLint("DefaultLocale")
    private boolean hasBackgroundFile(String backgroundName) {
        String fileName = backgroundName.toLowerCase();
        File backgroundFolder = new File(TimeBackGroundsActivity.backgroundDir);
        File[] files = null;
        try {
            files = backgroundFolder.listFiles();
            for (File file : files) {
                try {
                    if (file.getName().length() >= 3) {
                        if (file.getName().startsWith(fileName)) {
                            fileName = file.getName();
                        }
                    }
                    else {
                        fileName = file.getName();
                    }
                }
                catch (Exception eOne) {
                    fileName = file.getName();
                }
            }
        }
        catch (Exception e) {
            fileName = backgroundName;
        }
        File backgroundFile = new File(TimeBackGroundsActivity.backgroundDir + "/" + fileName);
        return backgroundFile.isFile() && backgroundFile.exists();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public ArrayList loadAppBackgrounds(Activity activity) {
        packageManager = activity.getPackageManager();
        ArrayList backgroundList = new ArrayList();

        if (Build.VERSION.SDK_INT >= 11) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        e.b.a.h thumbRequest = new e.b.a.h("GetAppsData", "GetAppsData");
        e.b.a.j thumbEnvelope = new e.b.a.j(110);

        e.b.a.g userInfo = new e.b.a.g();
        userInfo.a("UserId");
        userInfo.b((Object) ServerCredentials.accountEmail);
        thumbRequest.a(userInfo);

        e.b.a.g passwordInfo = new e.b.a.g();
        passwordInfo.a("Password");
        passwordInfo.b((Object) ServerCredentials.accountPassword);
        thumbRequest.a(passwordInfo);

        e.b.a.g packageInfo = new e.b.a.g();
        packageInfo.a("PackageId");
        packageInfo.b((Object) "timer.lock.private");
        thumbRequest.a(packageInfo);

        e.b.a.g folderInfo = new e.b.a.g();
        folderInfo.a("FolderName");
        folderInfo.b((Object) "Thumb");
        thumbRequest.a(folderInfo);

        e.b.a.g callActionInfo = new e.b.a.g();
        callActionInfo.a("CallActionName");
        callActionInfo.b((Object) "name");
        thumbRequest.a(callActionInfo);

        thumbEnvelope.a(thumbRequest);
        thumbEnvelope.p = true;

        e.b.b.a_2 thumbTransport = new e.b.b.a_2("http://apps.appdata-service.example/AppDataAccessService.asmx?WSDL");
        try {
            thumbTransport.a("GetAppsData/GetAppsData", thumbEnvelope);
        } catch (SocketTimeoutException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (e.d.a.b_2 soapFault) {
            soapFault.printStackTrace();
        }

        try {
            e.b.a.h thumbResponse = (e.b.a.h) thumbEnvelope.a();
            String[] thumbNames = new String[thumbResponse.k_()];
            for (int i = 0; i < thumbResponse.k_(); i++) {
                thumbNames[i] = thumbResponse.a_(i).toString().substring(0, thumbResponse.a_(i).toString().lastIndexOf("."));
            }
        } catch (e.b.c_2 e) {
        } catch (NullPointerException e) {
            Log.e("main", "null pointer " + e);
        } catch (Exception e) {
        }

        e.b.a.h getAppsDataRequest = new e.b.a.h("GetAppsData", "GetAppsData");
        e.b.a.j getAppsDataEnvelope = new e.b.a.j(110);

        e.b.a.g userInfo1 = new e.b.a.g();
        userInfo1.a("UserId");
        userInfo1.b((Object) ServerCredentials.accountEmail);
        getAppsDataRequest.a(userInfo1);

        e.b.a.g passwordInfo1 = new e.b.a.g();
        passwordInfo1.a("Password");
        passwordInfo1.b((Object) ServerCredentials.accountPassword);
        getAppsDataRequest.a(passwordInfo1);

        e.b.a.g packageInfo1 = new e.b.a.g();
        packageInfo1.a("PackageId");
        packageInfo1.b((Object) "timer.lock.private");
        getAppsDataRequest.a(packageInfo1);

        e.b.a.g folderInfo1 = new e.b.a.g();
        folderInfo1.a("FolderName");
        folderInfo1.b((Object) "Background");
        getAppsDataRequest.a(folderInfo1);

        e.b.a.g callActionInfo1 = new e.b.a.g();
        callActionInfo1.a("CallActionName");
        callActionInfo1.b((Object) "name");
        getAppsDataRequest.a(callActionInfo1);

        getAppsDataEnvelope.a(getAppsDataRequest);
        getAppsDataEnvelope.p = true;

        e.b.b.a_2 getAppsDataTransport = new e.b.b.a_2("http://apps.appdata-service.example/AppDataAccessService.asmx?WSDL");
        try {
            getAppsDataTransport.a("GetAppsData/GetAppsData", getAppsDataEnvelope);
        } catch (SocketTimeoutException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (e.d.a.b_2 soapFault) {
            soapFault.printStackTrace();
        }

        // Names of the background images, without file extension
        String[] extensionNames = null;
        try {
            e.b.a.h extensionResponse = (e.b.a.h) getAppsDataEnvelope.a();
            extensionNames = new String[extensionResponse.k_()];
            for (int i = 0; i < extensionResponse.k_(); i++) {
                extensionNames[i] = extensionResponse.a_(i).toString().substring(0, extensionResponse.a_(i).toString().lastIndexOf("."));
            }
        } catch (e.b.c_2 e) {
            extensionNames = new String[]{};
        } catch (NullPointerException e) {
            Log.e("main", "null pointer " + e);
            extensionNames = new String[]{};
        } catch (Exception e) {
        }

        try {
            for (int i = 0; i < extensionNames.length; i++) {
                if (!hasBackgroundFile(extensionNames[i])) {
                    backgroundList.add(new BackgroundItem(
                            "http://apps.appdata-service.example/admin/apps/timer.lock.private/Background/" + extensionNames[i] + ".png",
                            "http://apps.appdata-service.example/admin/apps/timer.lock.private/Thumb/" + extensionNames[i] + ".png"));
                }
            }
        } catch (Exception e) {
        }

        return backgroundList;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String[] sendMail(String emailAddress, String password) {
        if (Build.VERSION.SDK_INT >= 11) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        e.b.a.h sendMailRequest = new e.b.a.h("SendMail", "SendMail");
        e.b.a.j sendMailEnvelope = new e.b.a.j(110);

        e.b.a.g emailInfo = new e.b.a.g();
        emailInfo.a("EmailId");
        emailInfo.b((Object) emailAddress);
        sendMailRequest.a(emailInfo);

        e.b.a.g passwordInfo = new e.b.a.g();
        passwordInfo.a("Password");
        passwordInfo.b((Object) password);
        sendMailRequest.a(passwordInfo);

        sendMailEnvelope.a(sendMailRequest);
        sendMailEnvelope.p = true;

        e.b.b.a_2 sendMailTransport = new e.b.b.a_2("http://mailservice.mail-relay.example/SENDMAIL.asmx?op=SendMail");
        try {
            sendMailTransport.a("SendMail/SendMail", sendMailEnvelope);
        } catch (SocketTimeoutException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (e.d.a.b_2 soapFault) {
            soapFault.printStackTrace();
        }

        String[] mailResults;
        try {
            e.b.a.h mailResponse = (e.b.a.h) sendMailEnvelope.a();
            mailResults = new String[mailResponse.k_()];
            for (int i = 0; i < mailResponse.k_(); i++) {
                mailResults[i] = mailResponse.a_(i).toString();
            }
            return mailResults;
        } catch (e.b.c_2 e) {
        } catch (Exception e) {
        }

        mailResults = new String[]{};
        return mailResults;
    }
}
