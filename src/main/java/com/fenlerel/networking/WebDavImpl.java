package com.fenlerel.networking;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.github.sardine.a_2;
import com.github.sardine.b_2;
import com.github.sardine.c;
import com.dalnevia.libfilemng.NetworkServer;
import com.dalnevia.libfilemng.WebDavServer;
import com.dalnevia.libfilemng.entry.WebDavEntry;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.WebDavProvider;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.dialog.WebDavServerDialog;
import com.dalnevia.libfilemng.fragment.webdav.WebDavDirFragment;
import com.dalnevia.libfilemng.fragment.webdav.WebDavServerFragment;
import com.dalnevia.libfilemng.util.ServerRegistry;
import com.dalnevia.libfilemng.visibility.VisibilityChecker;
import com.dalnevia.office.filesList.IListEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WebDavImpl extends WebDavProvider
{
	public static final WebDavImpl INST = new WebDavImpl();

	private WebDavImpl()
	{
	}

	@Override
	public Uri getExtUri(Uri uri, WebDavServer server)
	{
		// The server is looked up from the uri when the caller has none.
		if (server == null)
			server = (WebDavServer) ServerRegistry.getInstance().findServer(uri);
        uri = ServerRegistry.toExtUri(uri);
        Uri.Builder builder = uri.buildUpon();
        // Only WEBDAV_PLAIN servers use http. Every other type uses https.
        builder.scheme(server.type == NetworkServer.Type.WEBDAV_PLAIN ? "http" : "https");
		return builder.build();
	}

	@Override
	public List<LocationInfo> getLocationInfo(Uri uri)
	{
		List<LocationInfo> path = new ArrayList<LocationInfo>();
        // The builder is reused, so each entry gets the path up to that point. For /a/b this gives
        // the authority, then /a, then /a/b, each keeping the query.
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

	private static WebDavEntry getEntry(Uri root, Uri curUri, a_2 res)
	{
        if (curUri == null)
        {
            // With no current uri, the entry uri is the root with the resource's path.
            curUri = root.buildUpon().path(res.a.getPath()).build();
        }
        // An entry counts as a folder only when res.c equals this exact string.
        boolean isFolder = res.c.equals("httpd/unix-directory");
        // Returns null for entries the visibility rules hide, so callers must skip nulls.
        if (isFolder && !VisibilityChecker.isEntryAllowed(res.a(), true) ||
                !isFolder && !VisibilityChecker.isEntryAllowed(res.a(), false))
        {
            return null;
        }
		return new WebDavEntry(curUri, isFolder, res.d, res.b);
	}

	@Override
	public List<IListEntry> enumFolder(Uri root, WebDavServer server)
	{
        if (server == null)
            server = (WebDavServer) ServerRegistry.getInstance().findServer(root);
        Uri normalized = getExtUri(root, server);
		// Guest servers connect with null user and password.
		b_2 sardine = server.guest ? c.a(null, null)
				: c.a(server.user, server.pass);
		List<a_2> resources = sardine.a(normalized.toString());
		List<IListEntry> entries = new ArrayList<IListEntry>(resources.size());
		boolean isFirst = true;
		for (a_2 res : resources)
		{
			// the first resource listed is the folder itself
			if (isFirst)
			{
				isFirst = false;
				continue;
			}
            // Hidden entries are dropped, so the result can be shorter than the listing.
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
                server = (WebDavServer) ServerRegistry.getInstance().findServer(root);
			Uri uri = getExtUri(root, server);
			Uri folderUri = uri.buildUpon().appendPath(folderName).build();
			b_2 sardine;
			if (server.guest)
				sardine = c.a(null, null);
			else
				sardine = c.a(server.user, server.pass);
			sardine.d(folderUri.toString());
			// The new folder is listed again, and its first resource is taken as the folder
			// itself.
			List<a_2> resources = sardine.a(folderUri.toString());
			return getEntry(root, null, resources.get(0));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		// Any Throwable, including a missing server, ends in null.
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
            WebDavServer server = (WebDavServer) ServerRegistry.getInstance().findServer(uri);
            b_2 sardine;
            if (server.guest)
                sardine = c.a(null, null);
            else
                sardine = c.a(server.user, server.pass);
            Uri normalized = getExtUri(uri, server);
            // Expects at most one resource. None yields null, and more than one throws.
            List<a_2> list = sardine.a(normalized.toString(),
                    0);
            if (list.size() == 0)
                return null;
            if (list.size() > 1)
                throw new RuntimeException();
            // The caller's uri is used as is, so the root argument is not needed.
            return getEntry(null, uri, list.get(0));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public InputStream openFile(Uri uri)
    {
        WebDavServer server = (WebDavServer) ServerRegistry.getInstance().findServer(uri);
        b_2 sardine;
        if (server.guest)
            sardine = c.a(null, null);
        else
            sardine = c.a(server.user, server.pass);
        Uri normalized = getExtUri(uri, server);
        return sardine.b(normalized.toString());
    }

    @Override
    public void delete(Uri uri, WebDavServer server)
    {
        if (server == null)
            server = (WebDavServer) ServerRegistry.getInstance().findServer(uri);
        b_2 sardine;
        if (server.guest)
            sardine = c.a(null, null);
        else
            sardine = c.a(server.user, server.pass);
        Uri normalized = getExtUri(uri, server);
        sardine.c(normalized.toString());
    }
}
