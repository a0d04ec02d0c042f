package com.dalnevia.libfilemng;

import com.dalnevia.libfilemng.fragment.DirFragmentFactory;

/**
 * The office browser's fragments for locations that are not special: folders of the device, the
 * cloud drive and the chats. No folder list is built into this build yet, so there is none.
 */
public class OfficeDirFragmentFactory extends DirFragmentFactory {
}
