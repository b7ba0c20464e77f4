/*
 * Empty activity subclass that runs as the Marmalade loader activity.
 */
package com.mirevo.hd;

import com.ideaworks3d.marmalade.LoaderActivity;

public class Main extends LoaderActivity
{
}
