package com.dalnevia.libfilemng.copypaste;

import android.net.Uri;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.exceptions.FolderNotFoundException;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.filesList.NeedZipEncodingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The state of a paste, kept so it can go on where it stopped: the source tree and a stack of
 * frames, one per level being pasted. The bottom frame holds the chosen entries and the target
 * folder; each frame above holds one entry and, once written, the uri it was written to. Sizes
 * and progress are counted in KB, plus one per entry.
 */
public class PersistentPasteState implements Serializable {
    private static final long serialVersionUID = 1L;

    transient PasteTask task;

    public Uri _targetFolderUri;
    /** The folder the pasted entries were taken from. */
    public Uri baseUri;
    /** The uris to paste; null once the tree is built. */
    public List<Uri> _filesToPaste;
    public boolean _isCut;
    /** The top-level results when the paste was stopped for later (see PasteTask.getPersistentState). */
    public Set<Uri> _pastedItems;
    public ArrayList<StackFrame> _stack;
    /** Answer for all file (_applyForAll) and folder (_applyForAllDirs) conflicts: 0 ask, 1 overwrite, 2 duplicate, 3 skip. */
    public int _applyForAll;
    public int _applyForAllDirs;
    /**
     * For the top frame: null while not decided, true while it is to be written, false once
     * written (or for a frame whose children are being pasted).
     */
    public Boolean _write;
    public String[] _originalDestNamesakes;
    /** Progress up to the top frame's start. */
    public long _currentProgress;
    /** Set when a frame was popped since the last push: the parent's last child is done. */
    public boolean _popped;

    public void push(StackFrame frame) {
        frame._progressEnd = _currentProgress + (frame._node != null ? frame._node._size : 0);
        _stack.add(frame);
        _write = null;
        _originalDestNamesakes = null;
        _popped = false;
    }

    public StackFrame pop() {
        StackFrame frame = _stack.remove(_stack.size() - 1);
        _currentProgress = frame._progressEnd;
        _write = false;
        _originalDestNamesakes = null;
        _popped = true;
        return frame;
    }

    /**
     * One level of the paste: the source node and where it went.
     */
    public class StackFrame implements Serializable {
        private static final long serialVersionUID = 1L;

        public EntryTree _node;
        /** Where the node was written; for the bottom frame, the target folder. */
        public Uri _myUri;
        public transient IListEntry destEntry;
        /** Bits: 1 skipped or failed, 2 written, 4 overwrote an existing entry. */
        public int _result;
        public long _progressEnd;

        /**
         * The entries now in the folder this frame was written to.
         */
        public List<IListEntry> listDestEntries() throws FolderNotFoundException, NeedZipEncodingException {
            return Arrays.asList(FileEntryFactory.listEntries(_myUri, true, null));
        }
    }

    /**
     * A source entry with the entries below it. The root node stands for the source folder and
     * holds the chosen entries. Children are kept in reverse order: the last one is pasted first
     * and removed when done.
     */
    public class EntryTree implements Serializable {
        private static final long serialVersionUID = 1L;

        public transient IListEntry entry;
        public String _name;
        public boolean _isDir;
        public Uri _uri;
        public ArrayList<EntryTree> _children;
        public long _size;

        public EntryTree(Uri baseUri, IListEntry[] files, int count) throws FolderNotFoundException, NeedZipEncodingException {
            _uri = baseUri;
            _isDir = true;
            _size = 1;
            _children = new ArrayList<EntryTree>(count);
            for (int i = count - 1; i >= 0; i--) {
                EntryTree child = new EntryTree(files[i]);
                _children.add(child);
                _size += child._size;
            }
        }

        public EntryTree(IListEntry entry) throws FolderNotFoundException, NeedZipEncodingException {
            this.entry = entry;
            _name = entry.getName();
            _isDir = entry.isDirectory();
            _uri = entry.getUri();
            _size = 1;
            if (_isDir) {
                IListEntry[] list = FileEntryFactory.listEntries(_uri, true, null);
                _children = new ArrayList<EntryTree>(list.length);
                for (int i = list.length - 1; i >= 0; i--) {
                    EntryTree child = new EntryTree(list[i]);
                    _children.add(child);
                    _size += child._size;
                }
            } else {
                _size += Math.max(0L, entry.getSize()) / 1024;
            }
        }

        public ArrayList<EntryTree> getChildren() {
            return _children;
        }

        /**
         * The entries below are not pasted one by one (the whole folder is taken care of).
         */
        public void dropChildren() {
            _children = null;
        }
    }
}
