// Stand-in for AutoSize's marker (not served): an activity that implements it is left unadapted.
package me.jessyan.autosize.internal;

public interface CancelAdapt {
}
