/*
 * Adapts the IAdminAssistant interface to a remote IRMIAdminAssistant object reached over Java
 * RMI. The looked-up stub lives in one field that every method of an instance shares. connect
 * fills that field through RMIUtilityFunctions.lookup, while disconnect and any RemoteException
 * empty it, and isConnected tests it. A failure inside one method therefore makes the next call of
 * any method look the stub up again. Each forwarding method runs the same bounded loop, whose
 * counter grows on each lookup and on each failed remote call, so one invocation performs at most
 * one lookup and two remote calls.
 */
package com.zalrizo.security.distribution.assistant.adapters.rmi;

import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.security.assistant.IAdminAssistant;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.rmi.RemoteException;

/**
 * Client-side adapter that forwards every IAdminAssistant call to a remote IRMIAdminAssistant
 * stub. Each method connects on demand and, after a RemoteException, clears the stub and tries
 * once more. On final failure it logs and returns a fallback value instead of throwing, so callers
 * cannot tell a failed call from a real empty, false or null answer; only checkPassword,
 * setUserPermissions and setUserPermission throw.
 */
public class RMIAdminAssistantOutwardAdapter extends RMIOutwardAdapterBase implements IAdminAssistant {

    /**
     * The remote stub; null means not connected. It is the only mutable state in the adapter.
     * connect sets it, and disconnect or any forwarding method that catches a RemoteException
     * clears it. Every forwarding method and getStringReference read it.
     */
    private IRMIAdminAssistant adminAssistant;

    // ---------- Constructors and Initialization Methods ----------

    public RMIAdminAssistantOutwardAdapter(IOutwardAdapterConfigProvider configProvider) {
        // The given provider is wrapped in an RMIOutwardAdapterConfigProvider before it reaches
        // the base class. No lookup happens here, so the first forwarding call, or an explicit
        // connect, makes the first remote contact.
        super(new RMIOutwardAdapterConfigProvider(configProvider));
    }

    // ---------- Public Methods ----------

    @Override
    public void connect() throws CannotConnectException {
        // The lookup receives this adapter, so its settings come from the wrapped provider held by
        // the base class, and the cast expects the bound object to implement IRMIAdminAssistant.
        // If the lookup throws CannotConnectException the assignment never runs and the field
        // keeps its old value, which is null whenever a forwarding method calls this.
        adminAssistant = (IRMIAdminAssistant)RMIUtilityFunctions.lookup(this);
    }

    /**
     * Only forgets the local stub. Nothing is sent to the remote side, and the next forwarding
     * call starts with a fresh lookup.
     */
    @Override
    public void disconnect() {
        adminAssistant = null;
    }

    /**
     * Connection state is just whether a stub is held. No remote call is made, so a stub whose
     * server has gone away still counts as connected until a call through it throws.
     */
    public boolean isConnected() {
        return (null != adminAssistant);
    }

    /*
     * @see com.zalrizo.security.assistant.IAdminAssistant#getPermissions(String)
     */
  @Override
  public BasePermission[] getPermissions(String userName) throws SecurityAssistantException {
      // Worked trace of the loop that every forwarding method shares. With a stub held at entry,
      // tries is 0, the call throws RemoteException and tries becomes 1, a warning is logged and
      // the loop repeats. isConnected is now false, so connect runs and tries becomes 2, and the
      // second call either returns or throws, which makes tries 3 and logs an error. With no stub
      // at entry, connect sets tries to 1 and one failing call makes it 2, so the error is logged
      // without a second call.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              // The lookup counts as an attempt. That is why a method entered without a stub gets
              // one remote call, while one entered with a stub held can get two.
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  return adminAssistant.getPermissions(userName);
              }
              catch (RemoteException exc) {
                  // Clearing the stub makes the next pass, and the next call of any other method,
                  // look the object up again instead of reusing a broken reference.
                  adminAssistant = null;
                  tries++;

                  // tries is 1 here only when the stub was held at entry and this was its first
                  // failure. Every other path has reached 2 or 3, which ends the loop and falls
                  // through to the fallback value.
                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          // This catch surrounds the whole loop, so a lookup that fails on the retry pass also
          // lands here. In that case the log holds the earlier reconnect warning followed by this
          // error.
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Returns the shared BasePermission.EMPTY_ARRAY constant. The other BasePermission-returning
      // methods here allocate a new zero-length array on each failure instead.
      return BasePermission.EMPTY_ARRAY;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getAllPermissionNames(UserTicket)
   */
  @Override
  public String[] getAllPermissionNames(UserTicket ticket) throws SecurityAssistantException {
      // Forwards the ticket unchanged and does no checking of its own. On a failed lookup or an
      // exhausted loop the caller gets a zero-length array, the same answer as a store that holds
      // no permission names.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A successful remote result is returned exactly as received. The fallback below
                  // is reached only when no call succeeded.
                  return adminAssistant.getAllPermissionNames(ticket);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      return new String[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getPermissionClassByName(UserTicket, String)
   */
  @Override
  public String getPermissionClassByName(UserTicket ticket, String permissionName) throws SecurityAssistantException {
      // Same two-attempt loop as getPermissions. The fallback is a zero-length string rather than
      // null, so a caller that checks only for null cannot detect that the server was unreachable.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  return adminAssistant.getPermissionClassByName(ticket, permissionName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Reached after the CannotConnectException catch, or when the loop ends with tries at 2 or
      // 3.
      return "";
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getUserPermissions(UserTicket, String)
   */
  @Override
  public BasePermission[] getUserPermissions(UserTicket ticket, String userName) throws SecurityAssistantException {
      // Example: the stub is held but the server has restarted. The first call fails, a warning is
      // logged, one lookup runs, and the second call's permissions are returned as if nothing had
      // gone wrong.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  return adminAssistant.getUserPermissions(ticket, userName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // A new empty array is built on each failure. Callers see an empty permission set, which
      // looks the same as a user who truly holds none.
      return new BasePermission[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#setUserPermissions(UserTicket, String, BasePermission[])
   */
  @Override
  public void setUserPermissions(UserTicket ticket, String userName, BasePermission[] permissions) throws SecurityAssistantException {
      // Follows the retry rules of getPermissions. The change is sent at most twice, and a failure
      // ends in a SecurityAssistantException.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.setUserPermissions(ticket, userName, permissions);
                  // break, not return, leaves the loop because the method has no result. Without
                  // it, tries would stay unchanged after a success and the same change would be
                  // sent again on every pass.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                      // Thrown once tries exceeds 1. That happens after two failed calls when the
                      // stub was held at entry, or after one failed call that followed a fresh
                      // lookup.
                      throw SecurityAssistantException.createErrorMessage("Unable to communicate with the AdminAssistant.");
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
          // A lookup failure becomes a SecurityAssistantException, so a permission change that
          // never reached the server is reported to the caller instead of being lost quietly.
          throw SecurityAssistantException.createErrorMessage("AdminAssistant inaccessible.");
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#setUserPermission(UserTicket, String, BasePermission)
   */
  @Override
  public void setUserPermission(UserTicket ticket, String userName, BasePermission permission) throws SecurityAssistantException {
      // Same retry rules as setUserPermissions, for a single permission. A failure is logged and
      // ends in a SecurityAssistantException.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.setUserPermission(ticket, userName, permission);
                  // Leaves the loop once the single permission has been sent. The stub stays set,
                  // so later calls of any method reuse it.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                      // The thrown exception carries only a fixed message. The RemoteException is
                      // not attached and reaches only the error log just above.
                      throw SecurityAssistantException.createErrorMessage("Unable to communicate with the AdminAssistant.");
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
          // This is also reached when the first call dropped and the lookup on the retry pass then
          // failed. The caller then sees the inaccessible message even though the first trouble
          // was a dropped connection.
          throw SecurityAssistantException.createErrorMessage("AdminAssistant inaccessible.");
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#addUserPermission(UserTicket, String, BasePermission)
   */
  @Override
  public boolean addUserPermission(UserTicket ticket, String userName, BasePermission permission) throws SecurityAssistantException {
      // On success the remote boolean is returned untouched. Every failure path ends in false, so
      // false can mean the remote side declined the addition or that no call got through, and only
      // the log tells them apart.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A RemoteException does not show whether the server applied the addition before
                  // the reply was lost. The retry sends the same request again, and the caller
                  // receives the second answer.
                  return adminAssistant.addUserPermission(ticket, userName, permission);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Falls through to here after the error has been logged, whether the lookup failed or both
      // calls failed.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#removeUserPermission(UserTicket, String, BasePermission)
   */
  @Override
  public boolean removeUserPermission(UserTicket ticket, String userName, BasePermission permission) throws SecurityAssistantException {
      // Mirror of addUserPermission for removal. The stub is reused if held, and the method
      // retries once after a dropped connection, provided the stub existed at entry.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // If the first attempt reached the server before the connection broke, the
                  // retried removal may find nothing left to remove. Whatever the second call
                  // returns is what the caller gets.
                  return adminAssistant.removeUserPermission(ticket, userName, permission);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // False here stands for a failed exchange as well as a refused removal.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getGroupPermissions(UserTicket, String)
   */
  @Override
  public BasePermission[] getGroupPermissions(UserTicket ticket, String groupName) throws SecurityAssistantException {
      // Forwards the ticket and groupName as given. The loop is the same as getPermissions, with a
      // fresh empty array when nothing gets through.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  return adminAssistant.getGroupPermissions(ticket, groupName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // An unreachable server looks to the caller like a group with no permissions.
      return new BasePermission[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#setGroupPermissions(UserTicket, String, BasePermission[])
   */
  @Override
  public void setGroupPermissions(UserTicket ticket, String groupName, BasePermission[] permissions) throws SecurityAssistantException {
      // Same loop as setUserPermissions but without any throw. A failed lookup and an exhausted
      // retry are only logged, the method then returns normally, and the caller cannot tell
      // whether the group's permissions were replaced.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.setGroupPermissions(ticket, groupName, permissions);
                  // Without this break the loop would repeat and send the whole permission array
                  // again, because a successful call does not change tries.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          // Logged and absorbed. Execution leaves the method as if the call had succeeded.
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#setGroupPermission(UserTicket, String, BasePermission)
   */
  @Override
  public void setGroupPermission(UserTicket ticket, String groupName, BasePermission permission) throws SecurityAssistantException {
      // Single-permission variant of setGroupPermissions, with the same silent failure behaviour.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.setGroupPermission(ticket, groupName, permission);
                  // Ends the loop after one successful send. A RemoteException instead clears the
                  // stub and, if the stub was held at entry, sends the permission once more after
                  // a new lookup.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // No exception follows this log entry, unlike setUserPermission.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#addGroupPermission(UserTicket, String, BasePermission)
   */
  @Override
  public boolean addGroupPermission(UserTicket ticket, String groupName, BasePermission permission) throws SecurityAssistantException {
      // Returns the remote answer on success and false otherwise. When the stub was held at entry,
      // a dropped connection costs one warning and one lookup before the second attempt.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The retried request is identical to the first one. If the first had already
                  // taken effect, the second call's answer is what the caller sees.
                  return adminAssistant.addGroupPermission(ticket, groupName, permission);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // False covers both a refused addition and a failed exchange.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#removeGroupPermission(UserTicket, String, BasePermission)
   */
  @Override
  public boolean removeGroupPermission(UserTicket ticket, String groupName, BasePermission permission) throws SecurityAssistantException {
      // Same loop as addGroupPermission, for removing one permission from a group.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The stub is read again after any reconnect, so the second attempt goes through
                  // the newly looked-up object.
                  return adminAssistant.removeGroupPermission(ticket, groupName, permission);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Reached only after both attempts or the lookup failed.
      return false;
  }

  @Override
  public BasePermission[] getGroupPermissionsByUser(UserTicket ticket, String userName) throws SecurityAssistantException {
      // Forwards a user name and asks the remote side for permissions keyed by that user, using
      // the shared two-attempt loop.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A successful remote array is passed through unchanged.
                  return adminAssistant.getGroupPermissionsByUser(ticket, userName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // A fresh empty array on failure. It looks the same as a user whose groups carry no
      // permissions.
      return new BasePermission[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#createGroup(UserTicket, String, Configurator)
   */
  @Override
  public boolean createGroup(UserTicket ticket, String groupName, Configurator configurator) throws SecurityAssistantException {
      // Sends the group name and configurator to the remote side. The returned boolean comes from
      // the remote side when a call succeeds and is false after any failure.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A RemoteException does not show whether the group was created. The retry sends
                  // the same request again, so the boolean returned is the answer to the second
                  // attempt.
                  return adminAssistant.createGroup(ticket, groupName, configurator);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // False here may mean the creation was refused, or that it was never delivered.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#removeGroup(UserTicket, String)
   */
  @Override
  public boolean removeGroup(UserTicket ticket, String groupName) throws SecurityAssistantException {
      // Removes a group through the stub, following the same connect-and-retry loop.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A retried removal repeats the same request. If the first one already took
                  // effect, the caller sees the second call's answer.
                  return adminAssistant.removeGroup(ticket, groupName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Failure and refusal both end as false.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#createUser(UserTicket, String, Configurator)
   */
  @Override
  public boolean createUser(UserTicket ticket, String userName, Configurator configurator) throws SecurityAssistantException {
      // Same pattern as createGroup, with a user name and its configurator.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The configurator is forwarded as received. The adapter neither copies nor
                  // inspects it.
                  return adminAssistant.createUser(ticket, userName, configurator);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // False after a logged failure, which is indistinguishable from the remote side declining to
      // create the user.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#removeUser(UserTicket, String)
   */
  @Override
  public boolean removeUser(UserTicket ticket, String userName) throws SecurityAssistantException {
      // Removes a user via the stub, with at most one lookup and two remote calls per invocation.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // On success the remote boolean is returned directly and the stub stays held for
                  // the next call.
                  return adminAssistant.removeUser(ticket, userName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Reached after the error log, when the lookup failed or the retry was used up.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#addToGroup(UserTicket, String, String[], String[])
   */
  @Override
  public void addToGroup(UserTicket ticket, String groupName, String[] userNames, String[] groupNames) throws SecurityAssistantException {
      // Adds the named users and the named groups to groupName in one remote call. Both arrays are
      // forwarded unchanged, and the method returns nothing, so failures are only logged.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.addToGroup(ticket, groupName, userNames, groupNames);
                  // Leaves the loop after a successful call. A RemoteException instead repeats the
                  // whole batch, not just part of it.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // Absorbed after logging. The caller returns normally even though no member may have
          // been added.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#addUserToGroup(UserTicket, String, String)
   */
  @Override
  public boolean addUserToGroup(UserTicket ticket, String groupName, String userName) throws SecurityAssistantException {
      // Adds one user to one group. The boolean comes from the remote side, or is false when
      // neither attempt got through.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The parameter order is groupName then userName, and it is passed to the stub
                  // in that same order.
                  return adminAssistant.addUserToGroup(ticket, groupName, userName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // False after a logged failure.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#addGroupToGroup(UserTicket, String, String)
   */
  @Override
  public boolean addGroupToGroup(UserTicket ticket, String groupName, String addGroupName) throws SecurityAssistantException {
      // Nests addGroupName inside groupName through the stub, using the same bounded retry.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A successful answer is returned unchanged. A thrown RemoteException clears the
                  // stub before any retry.
                  return adminAssistant.addGroupToGroup(ticket, groupName, addGroupName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // False covers refusal and transport failure alike.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#removeUserFromGroup(UserTicket, String, String)
   */
  @Override
  public boolean removeUserFromGroup(UserTicket ticket, String groupName, String userName) throws SecurityAssistantException {
      // Removes one user from one group, with the shared loop and a false fallback.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A repeated removal after a dropped connection may find the user already gone,
                  // and the caller gets that second answer.
                  return adminAssistant.removeUserFromGroup(ticket, groupName, userName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Falls through to false once the loop or the lookup has failed.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#removeGroupFromGroup(UserTicket, String, String)
   */
  @Override
  public boolean removeGroupFromGroup(UserTicket ticket, String groupName, String removeGroupName) throws SecurityAssistantException {
      // Removes removeGroupName from groupName, following the same connect-and-retry rules.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The stub read here is the one restored by connect when this is the retry pass.
                  return adminAssistant.removeGroupFromGroup(ticket, groupName, removeGroupName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // False after the failure has been logged.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#removeAllFromGroup(UserTicket, String)
   */
  @Override
  public void removeAllFromGroup(UserTicket ticket, String groupName) throws SecurityAssistantException {
      // Empties groupName through a single remote call. The method has no result, so the caller
      // learns nothing when the call does not get through.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.removeAllFromGroup(ticket, groupName);
                  // Exits after one successful call. Only a RemoteException leads back round the
                  // loop.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // Logged and swallowed. No exception reaches the caller.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }


  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getParentGroupsOfGroup(UserTicket, String)
   */
  @Override
  public String[] getParentGroupsOfGroup(UserTicket ticket, String groupName) throws SecurityAssistantException {
      // Returns the remote list of groups that directly contain groupName, or a fresh empty array
      // when no call succeeds.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The result is passed through exactly as received, including its order.
                  return adminAssistant.getParentGroupsOfGroup(ticket, groupName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // An empty array here also looks like a top-level group with no parents.
      return new String[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getParentGroupsOfGroupRecursively(UserTicket, String)
   */
  @Override
  public String[] getParentGroupsOfGroupRecursively(UserTicket ticket, String groupName) throws SecurityAssistantException {
      // Recursive counterpart of getParentGroupsOfGroup. The remote side does the walk in one
      // call, and the adapter only forwards it.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A single remote call returns the whole result. There is no per-level retry, so
                  // a dropped connection repeats the entire request.
                  return adminAssistant.getParentGroupsOfGroupRecursively(ticket, groupName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Fresh empty array after a logged failure.
      return new String[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getUsersOfGroup(UserTicket, String)
   */
  @Override
  public String[] getUsersOfGroup(UserTicket ticket, String groupName) throws SecurityAssistantException {
      // Lists the users of groupName through the shared loop.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A successful array is returned as-is.
                  return adminAssistant.getUsersOfGroup(ticket, groupName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // A failure reads to the caller as a group with no users.
      return new String[0];
  }

    /**
     * Answers through the stub whether userName exists. After a failed lookup or an exhausted
     * retry it returns false, the same value as a user that does not exist.
     */
    @Override
    public boolean doesUserExist(UserTicket ticket, String userName) throws SecurityAssistantException {
        int tries = 0;

        // Try this twice, because connection might have failed on previous call.
        try {
            while(tries < 2) {
                if (!isConnected()) {
                    connect();
                    tries++;
                }

                try {
                    // The remote boolean is returned directly. Only the log distinguishes a failed
                    // check from a negative one.
                    return adminAssistant.doesUserExist(ticket, userName);
                }
                catch (RemoteException exc) {
                    adminAssistant = null;
                    tries++;

                    if (tries > 1) {
                        GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                        GlobalSystem.getLogFacility().error().write(0, exc);
                    }
                    else {
                        GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                        continue;
                    }
                }
            }
        }
        catch (CannotConnectException exc) {
            GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
            GlobalSystem.getLogFacility().error().write(0, exc);
        }

        // Reached after logging, once no call has succeeded.
        return false;
    }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getUsersOfGroupRecursively(UserTicket, String)
   */
  @Override
  public String[] getUsersOfGroupRecursively(UserTicket ticket, String groupName) throws SecurityAssistantException {
      // Recursive version of getUsersOfGroup, again resolved entirely by the remote side in one
      // call.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A dropped connection repeats the whole recursive query, not part of it.
                  return adminAssistant.getUsersOfGroupRecursively(ticket, groupName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Fresh empty array on failure.
      return new String[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getGroupsOfGroup(UserTicket, String)
   */
  @Override
  public String[] getGroupsOfGroup(UserTicket ticket, String groupName) throws SecurityAssistantException {
      // Lists the groups nested directly in groupName, with the usual bounded retry.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The returned array comes straight from the stub.
                  return adminAssistant.getGroupsOfGroup(ticket, groupName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // An empty array on failure looks the same as a group with no subgroups.
      return new String[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getGroupsOfGroupRecursively(UserTicket, String)
   */
  @Override
  public String[] getGroupsOfGroupRecursively(UserTicket ticket, String groupName) throws SecurityAssistantException {
      // Recursive counterpart of getGroupsOfGroup, forwarded as a single remote call.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // When the stub was held at entry, one RemoteException triggers one lookup and
                  // one repeat of this call.
                  return adminAssistant.getGroupsOfGroupRecursively(ticket, groupName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Empty array after a logged failure.
      return new String[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getUsers(UserTicket)
   */
  @Override
  public String[] getUsers(UserTicket ticket) throws SecurityAssistantException {
      // Fetches every user name visible to the ticket. The ticket is passed through unchecked.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // Result passed through unchanged.
                  return adminAssistant.getUsers(ticket);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // A failure reads as a system with no users, so callers cannot rely on an empty result
      // meaning there are none.
      return new String[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getGroups(UserTicket)
   */
  @Override
  public String[] getGroups(UserTicket ticket) throws SecurityAssistantException {
      // Fetches every group name via the stub, following the same rules as getUsers.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The array is returned exactly as the remote side produced it.
                  return adminAssistant.getGroups(ticket);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Fresh empty array once the loop or the lookup has failed.
      return new String[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getGroupsOfUser(UserTicket, String)
   */
  @Override
  public String[] getGroupsOfUser(UserTicket ticket, String userName) throws SecurityAssistantException {
      // Lists the groups that directly contain userName.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The array is returned unchanged. A RemoteException clears the stub so the next
                  // pass looks it up again.
                  return adminAssistant.getGroupsOfUser(ticket, userName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // A failure reads as a user in no group.
      return new String[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getGroupsOfUserRecursively(UserTicket, String)
   */
  @Override
  public String[] getGroupsOfUserRecursively(UserTicket ticket, String userName) throws SecurityAssistantException {
      // Recursive version of getGroupsOfUser, computed remotely and forwarded whole.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The retry, when it happens, repeats the full recursive query.
                  return adminAssistant.getGroupsOfUserRecursively(ticket, userName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Empty array after logging.
      return new String[0];
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#setUserProperties(UserTicket, String, Configurator)
   */
  @Override
  public boolean setUserProperties(UserTicket ticket, String userName, Configurator configurator) throws SecurityAssistantException {
      // Sends userName and a configurator to the remote side and returns its boolean. False after
      // any failure.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A RemoteException does not show whether the properties were stored, and the
                  // retry sends the same configurator again.
                  return adminAssistant.setUserProperties(ticket, userName, configurator);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // False from a failure cannot be told apart from a remote refusal.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#addUserProperties(UserTicket, String, Configurator)
   */
  @Override
  public void addUserProperties(UserTicket ticket, String userName, Configurator configurator) throws SecurityAssistantException {
      // Adds properties for userName without any result. Failures are logged and absorbed, and the
      // method returns normally either way.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.addUserProperties(ticket, userName, configurator);
                  // Stops after one successful send, so the properties are not added a second time
                  // by this loop.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // No exception follows this log entry.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getUserProperties(UserTicket, String)
   */
  @Override
  public Configurator getUserProperties(UserTicket ticket, String userName) throws SecurityAssistantException {
      // Reads the user's properties from the remote side, using the same two-attempt loop.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A successful Configurator is returned as received.
                  return adminAssistant.getUserProperties(ticket, userName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // The fallback is a newly constructed Configurator that the adapter keeps no reference to. A
      // caller that fills it in and expects the change to reach the server gets no such effect
      // from this code.
      return new Configurator();
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#setGroupProperties(UserTicket, String, Configurator)
   */
  @Override
  public boolean setGroupProperties(UserTicket ticket, String groupName, Configurator configurator) throws SecurityAssistantException {
      // Group counterpart of setUserProperties, with the same boolean result and false fallback.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The retry resends the same configurator. The second call's answer is the one
                  // returned.
                  return adminAssistant.setGroupProperties(ticket, groupName, configurator);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // False after a logged failure.
      return false;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#addGroupProperties(UserTicket, String, Configurator)
   */
  @Override
  public void addGroupProperties(UserTicket ticket, String groupName, Configurator configurator) throws SecurityAssistantException {
      // Group counterpart of addUserProperties. It has no result and reports failures only to the
      // log.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.addGroupProperties(ticket, groupName, configurator);
                  // Leaves the loop after one successful call.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // Absorbed after logging.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getGroupProperties(UserTicket, String)
   */
  @Override
  public Configurator getGroupProperties(UserTicket ticket, String groupName) throws SecurityAssistantException {
      // Reads group properties through the stub, following the same loop.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // Returned unchanged on success.
                  return adminAssistant.getGroupProperties(ticket, groupName);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // A new Configurator on each failure, held by nothing but the caller.
      return new Configurator();
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#createPermission(UserTicket, String, String)
   */
  @Override
  public void createPermission(UserTicket ticket, String permissionName, String permissionClass) throws SecurityAssistantException {
      // Registers permissionName with permissionClass on the remote side. It has no result, so
      // failures end only in the log.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.createPermission(ticket, permissionName, permissionClass);
                  // Ends the loop once the permission has been sent, so it is not created twice by
                  // this method.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // Swallowed after logging. The caller carries on as though the permission exists.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#removePermission(UserTicket, String)
   */
  @Override
  public void removePermission(UserTicket ticket, String permissionName) throws SecurityAssistantException {
      // Removes permissionName remotely, with the same silent failure handling as
      // createPermission.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.removePermission(ticket, permissionName);
                  // Exits after one successful call. A RemoteException leads to at most one
                  // repeat.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // Logged, then the method returns normally.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#unregisterPermissionInfo(UserTicket, String)
   */
  @Override
  public void unregisterPermissionInfo(UserTicket ticket, String permissionName) throws SecurityAssistantException {
      // Forwards the unregistration of permissionName. The loop and the failure handling are the
      // same as removePermission.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.unregisterPermissionInfo(ticket, permissionName);
                  // Break after success so the request is sent only once.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // Absorbed after logging.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#refreshAll()
   */
  @Override
  public void refreshAll() throws SecurityAssistantException {
      // Asks the remote side to refresh everything. It takes no ticket, so only the adapter's
      // connection is involved, and failures are logged without being reported.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.refreshAll();
                  // One successful call ends the loop. A dropped connection with the stub held at
                  // entry triggers one lookup and one repeat.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // The refresh may not have happened, but the caller is not told.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#refreshPermissions()
   */
  @Override
  public void refreshPermissions() throws SecurityAssistantException {
      // Same as refreshAll, limited to permissions.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.refreshPermissions();
                  // Leaves the loop after the remote refresh returns.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // Logged and swallowed.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#refreshUsers()
   */
  @Override
  public void refreshUsers() throws SecurityAssistantException {
      // Refreshes user data remotely, following the same no-ticket, silent-failure pattern.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.refreshUsers();
                  // Break after a successful call.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // Absorbed after logging.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#refreshUser(String)
   */
  @Override
  public void refreshUser(String userName) throws SecurityAssistantException {
      // Refreshes one user, named by userName alone without a ticket.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.refreshUser(userName);
                  // Ends the loop once the call returns.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // The caller is not told when this path is taken.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#refreshGroups()
   */
  @Override
  public void refreshGroups() throws SecurityAssistantException {
      // Refreshes group data remotely, with the same loop.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.refreshGroups();
                  // Break after success.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // Logged, then the method returns normally.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#refreshGroup(String)
   */
  @Override
  public void refreshGroup(String groupName) throws SecurityAssistantException {
      // Refreshes one group, identified by groupName only.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.refreshGroup(groupName);
                  // Leaves the loop after a successful call.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // Absorbed after logging.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#refreshUserPermissions(String)
   */
  @Override
  public void refreshUserPermissions(String userName) throws SecurityAssistantException {
      // Refreshes the permissions of one user, named without a ticket.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.refreshUserPermissions(userName);
                  // Break once the remote call returns.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // Swallowed after logging.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#refreshGroupPermissions(String)
   */
  @Override
  public void refreshGroupPermissions(String groupName) throws SecurityAssistantException {
      // Refreshes the permissions of one group, following the same pattern as
      // refreshUserPermissions.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.refreshGroupPermissions(groupName);
                  // Exits the loop after success.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // No exception follows this log entry.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#findDefaultResourceInUserProfile(UserTicket, String, boolean)
   */
  @Override
  public String findDefaultResourceInUserProfile(UserTicket uti, String base, boolean tempProfile) throws SecurityAssistantException {
      // Looks up a resource name for the ticket's user profile and returns the remote string. The
      // result can be null on success and on failure alike.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The null test matters only if connect stored a null stub. isConnected then
                  // stays false, and this line returns null without making a remote call.
                  return adminAssistant != null ? adminAssistant.findDefaultResourceInUserProfile(uti, base, tempProfile) : null;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Reached after the failure has been logged.
      return null;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#savePersonalResourceIfChanged(UserTicket, String, String, String)
   */
  @Override
  public String savePersonalResourceIfChanged(UserTicket uti, String processType, String base, String value) throws BadResourceException, SecurityAssistantException {
      // Forwards the resource value to the remote side, which decides whether to save it, and
      // returns the remote string. BadResourceException is declared and is not caught here, so it
      // passes straight through to the caller.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A RemoteException does not show whether the value was saved, and the retry
                  // sends the same value again.
                  return adminAssistant.savePersonalResourceIfChanged(uti, processType, base, value);
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Null after a failure, the same value the remote side might return, so only the log
      // separates the two cases.
      return null;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#checkPassword(UserTicket, String)
   */
  @Override
  public void checkPassword(UserTicket uti, String newPassword) throws SecurityAssistantException {
      // Uses the same loop as the other void methods, but both failure paths throw instead of
      // returning quietly.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // A transport failure or failed lookup ends in a SecurityAssistantException, so
                  // the caller never mistakes an unchecked password for an accepted one.
                  adminAssistant.checkPassword(uti, newPassword);
                  // Leaves the loop once the remote check returns without an exception.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                      // After this throw the stub stays null, so the next call of any method
                      // begins with a lookup.
                      throw SecurityAssistantException.createErrorMessage("Unable to communicate with the AdminAssistant.");
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
          // The caller receives only this fixed message. The CannotConnectException goes to the
          // log above.
          throw SecurityAssistantException.createErrorMessage("AdminAssistant inaccessible.");
      }
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#getAdminEventBrokerName()
   */
  @Override
  public String getAdminEventBrokerName() {
      // Declares no checked exception, so lookup and transport failures can only be logged. Null
      // comes back in both cases, and also whenever the remote side itself returns null.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  // The broker name is returned as the remote side gives it.
                  return adminAssistant.getAdminEventBrokerName();
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          GlobalSystem.getLogFacility().error().write(0, exc);
      }

      // Null after logging.
      return null;
  }

  /*
   * @see com.zalrizo.security.assistant.IAdminAssistant#uninitialize()
   */
  @Override
  public void uninitialize() {
      // Sends the shutdown request to the remote object and performs a lookup first when no stub
      // is held. After success the local stub is not cleared, so isConnected stays true until
      // disconnect is called.
      int tries = 0;

      // Try this twice, because connection might have failed on previous call.
      try {
          while(tries < 2) {
              if (!isConnected()) {
                  connect();
                  tries++;
              }

              try {
                  adminAssistant.uninitialize();
                  // Leaves the loop after the remote call returns. A RemoteException instead leads
                  // to at most one repeat.
                  break;
              }
              catch (RemoteException exc) {
                  adminAssistant = null;
                  tries++;

                  if (tries > 1) {
                      GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the AdminAssistant.");
                      GlobalSystem.getLogFacility().error().write(0, exc);
                  }
                  else {
                      GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to AdminAssistant has dropped, attempting to reconnect: ", exc.getMessage()});
                      continue;
                  }
              }
          }
      }
      catch (CannotConnectException exc) {
          GlobalSystem.getLogFacility().error().write(0, "AdminAssistant inaccessible.");
          // Logged and absorbed, as the method declares no checked exception.
          GlobalSystem.getLogFacility().error().write(0, exc);
      }
  }

/**
 * Does not connect first. It converts whatever stub is held at that moment, which is null before
 * the first successful lookup, after disconnect, or after any failed call.
 */
@Override
public String getStringReference() {
      return RMIUtilityFunctions.object_to_string(adminAssistant);
  }

}
