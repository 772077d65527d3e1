/*
 * Stand-in for the vendor framework's android.os.IZswPowerManagerInternal. com.android.server names
 * it only as the return type of BaseZswSystemServiceFactory.createZswPowerManagerInternal and
 * calls no member of it.
 */
package android.os;

public interface IZswPowerManagerInternal {
}
