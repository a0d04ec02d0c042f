/*
 * Singleton SMB provider built on jcifs that lists, opens, uploads and creates files and folders
 * on network shares, and scans the local Wi-Fi subnet for host addresses. Most file operations go
 * through getAuthFile, which turns a URI, with or without embedded credentials, into an SmbFile.
 * Results are wrapped in SmbFileListEntry objects, most of which are given the URI's credentials.
 * A URI with an empty authority stands for the list of saved servers rather than a share. login
 * and getList share the authentication field, so getList authenticates with whatever login or
 * setAuthentication stored last.
 */
package com.fenlerel.networking;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.fenlerel.android.AppContext;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.libfilemng.entry.SmbFileListEntry;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.dialog.SmbServerDialog;
import com.dalnevia.libfilemng.fragment.samba.SmbDirFragment;
import com.dalnevia.libfilemng.fragment.samba.SmbProvider;
import com.dalnevia.libfilemng.fragment.samba.SmbServerFragment;
import com.dalnevia.libfilemng.fragment.samba.SmbServerStore;
import com.dalnevia.libfilemng.fragment.samba.SmbUriUtils;
import com.dalnevia.libfilemng.fragment.samba.SubnetCalculator;
import com.dalnevia.office.filesList.IListEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbSession;

public class SmbImpl extends SmbProvider
{
    /**
     * Sole instance; the constructor is private.
     */
    public static final SmbImpl INST = new SmbImpl();
    /**
     * Credentials stored by login or setAuthentication and read by getList; getAuthFile builds its
     * own from each URI instead.
     */
    private NtlmPasswordAuthentication authentication;

    private SmbImpl()
    {
    }

    private static String ipAddressToString(int ip)
    {
        return new StringBuffer().append(ip & 255).append('.').append(ip >>> 8 & 255).append('.').append(ip >>> 16 & 255).append('.').append(ip >>> 24 & 255).toString();
    }

    /**
     * Same byte order as ipAddressToString, but keeps only the first three octets with a trailing
     * dot, so 0x0101A8C0 gives "192.168.1.".
     */
    private static String getIPsubnet(int ip)
    {
        return new StringBuffer().append(ip & 255).append('.').append(ip >>> 8 & 255).append('.').append(ip >>> 16 & 255).append('.').toString();
    }

    /**
     * Runs the scan in an AsyncTask and then waits on get(), so the calling thread blocks until
     * the scan finishes; a failure while waiting is logged and yields an empty array.
     */
    public static String[] getLocalAddresses()
    {
        String[] result = new String[0];
        AsyncTask<Void, Void, String[]> async = new AsyncTask<Void, Void, String[]>()
        {
            @Override
            @SuppressLint("NewApi")
            protected final String[] doInBackground(Void... params)
            {
                return listSubnetAddresses();
            }

            @SuppressLint("NewApi")
            private String[] listSubnetAddresses()
            {
                String[] addresses = new String[0];
                try
                {
                    // Any exception in this block is logged and the empty array is returned.
                    NetworkInfo networkInfo = ((ConnectivityManager) AppContext.get().getSystemService("connectivity")).getActiveNetworkInfo();
                    // type 0 is a mobile data connection, no local subnet to scan
                    if (networkInfo.getType() == 0)
                        return addresses;
                    WifiManager wifiManager = (WifiManager) AppContext.get().getSystemService("wifi");
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    // Starts as the bare dotted address; the loop below replaces it with
                    // address/prefix notation when the interface is found, otherwise
                    // SubnetCalculator receives the address without a prefix.
                    String cidr = ipAddressToString(dhcpInfo.ipAddress);
                    try
                    {
                        for (InterfaceAddress interfaceAddress : NetworkInterface.getByInetAddress(InetAddress.getByName(cidr)).getInterfaceAddresses())
                        {
                            if (interfaceAddress.getAddress() instanceof Inet4Address)
                            {
                                cidr = interfaceAddress.getAddress().toString() + "/" + interfaceAddress.getNetworkPrefixLength();
                                // InetAddress.toString puts a host-name part and a slash before
                                // the literal; dropping the first character removes that slash
                                // when the host-name part is empty.
                                cidr = cidr.substring(1);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    SubnetCalculator subnet = new SubnetCalculator(cidr);
                    // The DHCP netmask only decides the single-host case in getRange; the range
                    // itself comes from the CIDR string.
                    addresses = getRange(subnet.new Range(), ipAddressToString(dhcpInfo.netmask), ipAddressToString(dhcpInfo.ipAddress));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return addresses;
            }
        };
        async.execute(new Void[] {null, null});
        try
        {
            result = async.get();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static String[] getRange(SubnetCalculator.Range range, String netmask, String ipAddress)
    {
        if (range != null)
        {
            if (netmask.equals("255.255.255.255"))
                return new String[] { ipAddress };
            String[] addresses = new String[range.getAddressCount()];
            int address = range.getLow();
            int high = range.getHigh();
            for (int index = 0; address <= high; index++)
            {
                addresses[index] = SubnetCalculator.formatOctets(SubnetCalculator.toOctets(address));
                address++;
            }
            return addresses;
        }
        return null;
    }

    public static void test()
    {
        String ip = "";
        String hostName = "";
        try
        {
            InetAddress localHost = InetAddress.getLocalHost();
            localHost.getAddress().toString();
            hostName = localHost.getHostName();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        try
        {
            byte[] address = InetAddress.getByName(hostName).getAddress();
            for (int i = 0; i < address.length; i++)
            {
                if (i > 0)
                    ip = ip + '.';
                ip = ip + address[i];
            }
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the new credentials before logon, so they stay set even if SmbSession.logon throws;
     * the host also serves as the NTLM domain.
     */
    public void login(String host, String user, String pass) throws IOException
    {
        setAuthentication(new NtlmPasswordAuthentication(host, user, pass));
        SmbSession.logon(UniAddress.getByName(host), authentication);
    }

    public NtlmPasswordAuthentication getAuthentication()
    {
        return this.authentication;
    }

    public void setAuthentication(NtlmPasswordAuthentication authentication)
    {
        this.authentication = authentication;
    }

    /**
     * Uses the credentials from the last login or setAuthentication and returns only the child
     * names, in listFiles order.
     */
    public LinkedList<String> getList(String url) throws IOException
    {
        LinkedList<String> list = new LinkedList<String>();
        SmbFile[] files = new SmbFile(url, this.authentication).listFiles();
        for (int i = 0; i < files.length; i++)
            list.add(files[i].getName());
        return list;
    }

    /**
     * Yields null rather than throwing when the URI could not be turned into an SmbFile.
     */
    @Override
    public InputStream openFile(Uri uri) throws IOException
    {
        SmbFile file = getAuthFile(uri);
        if (file == null)
            return null;
        return file.getInputStream();
    }

    /**
     * Credentials embedded in the URI are stripped from the URL and passed separately as NTLM
     * authentication with domain, user and password; without them the URI string is used as is.
     * Any exception while building the file is logged and null is returned.
     */
    public static SmbFile getAuthFile(Uri uri)
    {
        SmbFile file;
        try
        {
            SmbUriUtils.Credentials credentials = SmbUriUtils.getCredentials(uri);
            if (credentials != null)
            {
                String url = SmbUriUtils.removeCredentials(uri).toString();
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(credentials.domain, credentials.user, credentials.pass);
                file = new SmbFile(url, auth);
            }
            else
            {
                file = new SmbFile(uri.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * Wraps the file from getAuthFile and copies the URI's credentials onto the entry, as
     * enumFolder and createFolder also do.
     */
    public static IListEntry getAuthEntry(Uri uri)
    {
        SmbFile file = getAuthFile(uri);
        SmbFileListEntry entry = new SmbFileListEntry(file);
        entry.setCredentials(SmbUriUtils.getCredentials(uri));
        return entry;
    }

    @Override
    public IListEntry uploadFile(Uri uri, String name, InputStream stream)
            throws IOException
    {
        // Appending an empty path segment makes the URI end in '/', so the SmbFile(parent, name)
        // constructor below resolves name as a child inside the folder instead of replacing its
        // last segment.
        if (!uri.toString().endsWith("/"))
            uri = uri.buildUpon().appendPath("").build();
        SmbFile file = getAuthFile(uri);
        file = new SmbFile(file, name);
        // An existing file is deleted and recreated, so the upload replaces its contents.
        if (file.exists())
            file.delete();
        file.createNewFile();
        OutputStream out = file.getOutputStream();
        try
        {
            // Copies in 4096-byte chunks until read returns -1; the output is closed in finally
            // even when copying fails, while the input stream is left for the caller to close.
            byte[] buffer = new byte[4096];
            while (true)
            {
                int read = stream.read(buffer);
                if (read == -1)
                    break;
                out.write(buffer, 0, read);
            }
        }
        finally
        {
            out.close();
        }
        return new SmbFileListEntry(file);
    }

    @Override
    public IListEntry[] enumFolder(Uri uri)
    {
        // An empty authority means the root view: the saved server entries instead of a share
        // listing.
        if (TextUtils.isEmpty(uri.getAuthority()))
        {
            List list = SmbServerStore.getServerEntries();
            return (IListEntry[]) list.toArray(new IListEntry[list.size()]);
        }
        try
        {
            Uri folderUri = uri;
            // listFiles is called on a folder URL, so a trailing slash is added when missing.
            if (!folderUri.toString().endsWith("/"))
                folderUri = Uri.parse(folderUri.toString() + "/");
            SmbFile[] files = getAuthFile(folderUri).listFiles();
            IListEntry[] entries = new IListEntry[files.length];
            for (int i = 0; i < files.length; i++)
            {
                SmbFileListEntry entry = new SmbFileListEntry(files[i]);
                // Each child gets the credentials of the folder URI.
                entry.setCredentials(SmbUriUtils.getCredentials(uri));
                entries[i] = entry;
            }
            return entries;
        }
        catch (Exception e)
        {
            // Any failure is logged and yields null, which differs from the zero-length array an
            // empty folder gives.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public IListEntry createFolder(Uri uri)
    {
        SmbFile file = getAuthFile(uri);
        try
        {
            // A failed mkdir is logged and yields null, unless the folder is there already.
            file.mkdir();
        }
        catch (SmbException e)
        {
            e.printStackTrace();
            if (e.getNtStatus() != SmbException.NT_STATUS_OBJECT_NAME_COLLISION)
                return null;
        }
        SmbFileListEntry entry = new SmbFileListEntry(file);
        entry.setCredentials(SmbUriUtils.getCredentials(uri));
        return entry;
    }

    @Override
    public IListEntry getEntryByUri(Uri uri, int i)
    {
        // Any exception from the entry constructor is swallowed without logging and null is
        // returned.
        try
        {
            return new SmbFileListEntry(uri);
        }
        catch (Exception e)
        {
        }
        return null;
    }

    @Override
    public List<LocationInfo> getLocationInfo(Uri uri)
    {
        // Same empty-authority rule as enumFolder: breadcrumbs for the server list instead of a
        // share path.
        if (TextUtils.isEmpty(uri.getAuthority()))
            return SmbServerFragment.getServerLocations();
        return SmbDirFragment.getLocations(uri);
    }

    @Override
    public DirFragment getServerFragment()
    {
        return new SmbServerFragment();
    }

    @Override
    public DirFragment getDirFragment()
    {
        return new SmbDirFragment();
    }

    @Override
    public void addServer(Fragment fragment)
    {
        SmbServerDialog.newInstance((Serializable) null).showIn(fragment);
    }

    @Override
    public void uploadStream(String url, InputStream stream) throws IOException
    {
        // The data is written through the entry's _file, and the output stream is opened only
        // after the entry is built from the URL.
        SmbFileListEntry entry = new SmbFileListEntry(url);
        SmbFileOutputStream out = null;
        try
        {
            out = new SmbFileOutputStream(entry._file);
            StreamUtils2.copy(stream, out);
        }
        finally
        {
            // Closes the output even when copying fails; the failure goes to the caller.
            StreamUtils2.closeQuietly(out);
        }
    }
}
