/*
 * Singleton WebDAV provider that lists, reads, uploads and deletes files and creates folders
 * through a Sardine client. Each operation looks up the WebDavServer for the URI in ServersManager
 * when none is passed, maps the app URI to a real http or https URL with getExtUri, and builds a
 * PlatformSardine that is anonymous for guest servers and uses the stored user and password
 * otherwise. Listed DavResources become WebDavEntry objects in the private getEntry, which keeps
 * the app-side URI and drops names the VisibilityChecker hides.
 */
package com.fenlerel.networking;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.dalnevia.libfilemng.NetworkServer;
import com.dalnevia.libfilemng.WebDavServer;
import com.dalnevia.libfilemng.entry.WebDavEntry;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.WebDavProvider;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.dialog.WebDavServerDialog;
import com.dalnevia.libfilemng.fragment.webdav.WebDavDirFragment;
import com.dalnevia.libfilemng.fragment.webdav.WebDavServerFragment;
import com.dalnevia.libfilemng.servers.ServersManager;
import com.dalnevia.libfilemng.visibility.VisibilityChecker;
import com.dalnevia.office.filesList.IListEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WebDavImpl extends WebDavProvider
{
	/**
	 * Sole instance; the constructor is private.
	 */
	public static final WebDavImpl INST = new WebDavImpl();

	private WebDavImpl()
	{
	}

	/**
	 * Resolves the URI through ServersManager, then sets the scheme to http for WEBDAV_PLAIN
	 * servers and https for any other type, keeping everything else from the resolved URI. When no
	 * server is given, it is looked up from the URI before resolving.
	 */
	@Override
	public Uri getExtUri(Uri uri, WebDavServer server)
	{
		if (server == null)
			server = (WebDavServer) ServersManager.getInstance().getServer(uri);
        uri = ServersManager.resolveUri(uri);
        Uri.Builder builder = uri.buildUpon();
        builder.scheme(server.type == NetworkServer.Type.WEBDAV_PLAIN ? "http" : "https");
		return builder.build();
	}

	/**
	 * Builds breadcrumbs: first the authority alone, then one entry per path segment. The same
	 * builder is reused, so each appendPath extends the previous path, e.g. path /a/b gives the
	 * authority, then /a labelled "a", then /a/b labelled "b", each keeping the scheme and query.
	 */
	@Override
	public List<LocationInfo> getLocationInfo(Uri uri)
	{
		List<LocationInfo> path = new ArrayList<LocationInfo>();
        Uri.Builder b = new Uri.Builder();
        b.scheme(uri.getScheme());
        b.query(uri.getQuery());
        b.authority(uri.getAuthority());
        path.add(new LocationInfo(uri.getAuthority(), b.build()));
        for (String seg : uri.getPathSegments())
		{
			Uri segUri = b.appendPath(seg).build();
            path.add(new LocationInfo(seg, segUri));
		}
		return path;
	}

	/**
	 * With a null curUri the entry URI is rebuilt from root using the resource's href path, so it
	 * keeps root's scheme and authority. A resource counts as a folder only when its content type
	 * is httpd/unix-directory, and a name the VisibilityChecker rejects for that kind yields null.
	 */
	private static WebDavEntry getEntry(Uri root, Uri curUri, DavResource res)
	{
        if (curUri == null)
        {
            curUri = root.buildUpon().path(res.getHref().getPath()).build();
        }
        boolean isFolder = res.getContentType().equals("httpd/unix-directory");
        if (isFolder && !VisibilityChecker.isNameVisible(res.getName(), true) ||
                !isFolder && !VisibilityChecker.isNameVisible(res.getName(), false))
        {
            return null;
        }
		return new WebDavEntry(curUri, isFolder, res.getContentLength(), res.getModified());
	}

	@Override
	public List<IListEntry> enumFolder(Uri root, WebDavServer server) throws IOException
	{
        if (server == null)
            server = (WebDavServer) ServersManager.getInstance().getServer(root);
        Uri normalized = getExtUri(root, server);
		Sardine sardine = server.guest ? new PlatformSardine(null, null)
				: new PlatformSardine(server.user, server.pass);
		List<DavResource> resources = sardine.list(normalized.toString());
		List<IListEntry> entries = new ArrayList<IListEntry>(resources.size());
		boolean isFirst = true;
		for (DavResource res : resources)
		{
			// the first resource listed is the folder itself
			if (isFirst)
			{
				isFirst = false;
				continue;
			}
            // Entries are built against root rather than the http/https URL, so they stay in the
            // app's URI form; hidden names come back null and are skipped.
            IListEntry entry = getEntry(root, null, res);
            if (entry != null)
                entries.add(entry);
        }
		return entries;
	}

	@Override
	public IListEntry createFolder(Uri root, String folderName, WebDavServer server)
	{
		try
		{
            if (server == null)
                server = (WebDavServer) ServersManager.getInstance().getServer(root);
			Uri uri = getExtUri(root, server);
			Uri folderUri = uri.buildUpon().appendPath(folderName).build();
			Sardine sardine;
			if (server.guest)
				sardine = new PlatformSardine(null, null);
			else
				sardine = new PlatformSardine(server.user, server.pass);
			sardine.createDirectory(folderUri.toString());
			// Listing the new folder returns the folder itself first, so index 0 is its own
			// resource; the result is null when the name is hidden.
			List<DavResource> resources = sardine.list(folderUri.toString());
			return getEntry(root, null, resources.get(0));
		}
		catch (Throwable e)
		{
			// Any Throwable, from the server lookup, creation or listing, is logged and null is
			// returned.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public DirFragment getServerFragment()
	{
		return new WebDavServerFragment();
	}

	@Override
	public DirFragment getFragment()
	{
		return new WebDavDirFragment();
	}

	@Override
	public void addServer(Fragment parent)
	{
		WebDavServerDialog.newInstance((Serializable) null).showIn(parent);
	}

    @Override
    public IListEntry getEntry(Uri uri)
    {
        try
        {
            WebDavServer server = (WebDavServer) ServersManager.getInstance().getServer(uri);
            Sardine sardine;
            if (server.guest)
                sardine = new PlatformSardine(null, null);
            else
                sardine = new PlatformSardine(server.user, server.pass);
            Uri normalized = getExtUri(uri, server);
            // Depth 0 asks for the resource alone without its children, so one result is expected:
            // none yields null, and more than one throws a RuntimeException that the IOException
            // catch below does not handle.
            List<DavResource> list = sardine.list(normalized.toString(),
                    0);
            if (list.size() == 0)
                return null;
            if (list.size() > 1)
                throw new RuntimeException();
            // Passing the caller's URI as curUri makes the entry keep it, so no root is needed.
            return getEntry(null, uri, list.get(0));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public InputStream openFile(Uri uri) throws IOException
    {
        WebDavServer server = (WebDavServer) ServersManager.getInstance().getServer(uri);
        Sardine sardine;
        if (server.guest)
            sardine = new PlatformSardine(null, null);
        else
            sardine = new PlatformSardine(server.user, server.pass);
        Uri normalized = getExtUri(uri, server);
        // The stream comes straight from Sardine and is left for the caller to close.
        return sardine.get(normalized.toString());
    }

    @Override
    public void delete(Uri uri, WebDavServer server) throws IOException
    {
        if (server == null)
            server = (WebDavServer) ServersManager.getInstance().getServer(uri);
        Sardine sardine;
        if (server.guest)
            sardine = new PlatformSardine(null, null);
        else
            sardine = new PlatformSardine(server.user, server.pass);
        Uri normalized = getExtUri(uri, server);
        // Errors from the DELETE propagate to the caller as IOException.
        sardine.delete(normalized.toString());
    }

    @Override
    public IListEntry uploadFile(Uri folder, String name, InputStream stream) throws IOException
    {
        WebDavServer server = (WebDavServer) ServersManager.getInstance().getServer(folder);
        Sardine sardine = server.guest ? new PlatformSardine(null, null) : new PlatformSardine(server.user, server.pass);
        // The file URI is built in app form, converted only for the PUT, and then passed to
        // getEntry, which queries the server again for the new file's metadata.
        Uri fileUri = folder.buildUpon().appendPath(name).build();
        sardine.put(getExtUri(fileUri, server).toString(), stream);
        return getEntry(fileUri);
    }
}
