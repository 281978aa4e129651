/*
 * Base for a kernel service, which is a named node in a tree of services with a lifecycle status,
 * a child registry and broadcast events. Each service keeps its children in a map keyed by service
 * name. It finds its root context by walking parent links and builds a colon-separated URN from
 * its parent's URN. The final lifecycle methods (boot, start, stop, destroy, applyChangeAttribute)
 * pass the target status to validateServiceStatus, call an overridable do-hook, then fire a
 * KernelServiceEvent if the broker accepts one. stop and destroy work through the children first,
 * holding the root context's lock.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.annotation.ExportServiceAttribute;
import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.UniqueKey;

import java.util.List;

public abstract class KernelServiceImpl implements KernelService {

    //----- kernel service base Implements ----------

    private static int ID_SEQUENCE = 1;

    public static final String getStatusName(int status) {
        return STATUS_NAME.getConstantName(status, "unknown");
    }

    /**
     * Built from KernelService's STATUS_ constants; getStatusName returns "unknown" for codes it
     * cannot name.
     */
    private static final ClassConstantsMap STATUS_NAME = new ClassConstantsMap(KernelService.class, "STATUS_");
    /**
     * Private lock that guards the cached serviceURN in getServiceURN.
     */
    private final Object obj = new Object();
    /**
     * Child services keyed by service name; destroy sets this to null at its end.
     */
    private ArrayMap<String, KernelService> children = ArrayMap.getInstance();
    /**
     * Set from the permanent flag; validateServiceStatus refuses to stop or destroy a root
     * service.
     */
    private final boolean rootService;
    /**
     * Classes allowed as children, checked by preRegistChildService; setChildTypes(null) restores
     * NULL_CHILDREN.
     */
    private Class<? extends KernelService>[] childTypes = NULL_CHILDREN;

    protected KernelServiceImpl() {
        this(false, null, null, null, null);
    }

    protected KernelServiceImpl(boolean permanent, String name, String desc) {
        this(permanent, name, desc, null, null);
    }

    /**
     * Field initializers run before this body, so the values assigned here are the ones kept.
     * validateKernelServiceImpl runs last because it reads serviceDesc and serviceNote.
     */
    protected KernelServiceImpl(boolean permanent, String name, String desc, String word, String note) {
        this.rootService = permanent;
        this.serviceName = name;
        this.serviceDesc = desc;
        // Without a keyword, one is made of an asterisk followed by a UniqueKey.
        this.serviceKeyword = (word == null) ? "*".concat(UniqueKey.getUniqueKey()) : word;
        this.serviceNote = note;
        // The class lock gives services built at the same time distinct numbers.
        synchronized (KernelServiceImpl.class) {
            this.serviceNumber = ID_SEQUENCE++;
        }
        //noinspection ThisEscapedInObjectConstruction
        validateKernelServiceImpl();
    }

    @MemberField(nullable = false)
    @ExportServiceAttribute(readOnly = true, name = "service.name.anno.name", desc = "service.name.anno.desc")
    private String serviceName = null;
    @MemberField(elementName = "desc")
    @ExportServiceAttribute(readOnly = true, name = "service.desc.anno.name", desc = "service.desc.anno.desc")
    private String serviceDesc = null;
    @MemberField
    @ExportServiceAttribute(readOnly = true, name = "starton.regist.anno.name", desc = "starton.regist.anno.desc")
    private boolean startOnRegist = false;
    @MemberField(elementName = "key-word")
    @ExportServiceAttribute(readOnly = true, name = "service.keyword.anno.name", desc = "service.keyword.anno.desc")
    private String serviceKeyword;
    @MemberField(elementName = "note")
    @ExportServiceAttribute(readOnly = true, name = "service.note.anno.name", desc = "service.note.anno.desc")
    private String serviceNote;

    /**
     * Cached URN, filled lazily by getServiceURN and cleared by processEvent with type 0.
     */
    @ExportServiceAttribute(readOnly = true, name = "service.urn.anno.name", desc = "service.urn.anno.desc")
    String serviceURN = null;
    /**
     * Set by the parent in registChildService before the child boots.
     */
    KernelService parentService = null;
    /**
     * Cached by getRootContext once an ancestor supplies a context.
     */
    KernelServiceContextInf rootContext = null;
    final int serviceNumber;

    public final String getServiceKeyword() {
        return this.serviceKeyword;
    }

    public final String getServiceNote() {
        return this.serviceNote;
    }

    public final int getServiceNumber() {
        return this.serviceNumber;
    }

    public final KernelServiceReference getReference(boolean child) {
        KernelServiceReference reference = new KernelServiceReference();
        KernelServiceDelegatorForReference.initializeServiceReference(this, reference, child);
        return reference;
    }

    public final boolean isRootService() {
        return this.rootService;
    }

    public final void setParentService(KernelService parentService) {
        this.parentService = parentService;
    }

    public final KernelService getParentService() {
        return this.parentService;
    }

    /**
     * Returns the cached context, or asks each parent in turn and caches the first non-null
     * answer. Each parent's getRootContext recurses the same way. For service A under B under C,
     * where C's context is set, A asks B, B asks C, and both A and B cache C's context.
     */
    public final KernelServiceContextInf getRootContext() {
        if (this.rootContext != null) {
            return this.rootContext;
        }
        KernelService tmp = this.parentService;
        while (tmp != null) {
            this.rootContext = tmp.getRootContext();
            if (this.rootContext != null) {
                return this.rootContext;
            }
            tmp = tmp.getParentService();
        }

        // Reached when no ancestor supplies a context; the error goes to ExceptionGW, and null is
        // returned if that call comes back.
        ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.find.root.service.context", this.parentService.toString()));
        return null;
    }

    /**
     * Only runs the applyAttributeChangeEvent hook; no KernelServiceEvent is fired here.
     */
    public final void fireAttributeChanged() {
        applyAttributeChangeEvent();
    }

    protected void applyAttributeChangeEvent() {
    }

    protected final void processEvent(int type, Object arg) {
        // Only type 0 has an effect, and other types are ignored. Only this service's cache is
        // cleared; each child keeps its own cached URN.
        switch (type) {
            case 0:
                // cached URN is rebuilt on next request
                this.serviceURN = null;
                break;
            default:
                break;
        }
    }
    //----- child contained Service Implements ------

    protected final List getServiceNames() {
        return this.children.getKeyList();
    }

    public final List getChildServices() {
        return this.children.getValueList();
    }

    public final KernelService getChildService(String name) {
        return this.children.getValue(name);
    }

    /**
     * Returns null both when no child has the name and when that child is not an instance of
     * clazz.
     */
    public final <T extends KernelService> T getChildService(String name, Class<T> clazz) {
        KernelService service = this.children.getValue(name);
        if (service == null) {
            return null;
        }
        if (clazz.isInstance(service)) {
            return (T) service;
        } else {
            return null;
        }
    }

    /**
     * The type check runs before the lock. Under the children lock the name is checked for
     * duplicates and the parent link is set before boot, because boot's event builds and caches
     * the URN from that link. The child is added to the map only after boot succeeds, and start
     * and the REGIST event happen outside the lock.
     */
    public final void registChildService(KernelService service) {
        preRegistChildService(service);
        synchronized (this.children) {
            // A duplicate name is reported and the new service is neither booted nor added.
            if (this.children.containsKey(service.getServiceName())) {
                ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.regist.same.name.service", service.getServiceName()));
                return;
            }
            service.setParentService(this);
            service.boot();
            this.children.put(service.getServiceName(), service);
            childrenModified();
        }

        String urn = service.getServiceURN();
        // With startOnRegist, start runs right after boot, and validateServiceStatus then needs
        // this parent to be in STATUS_START.
        if (service.isStartOnRegist()) {
            service.start();
        }
        if (KernelServiceEvent.isAvailable()) {
            KernelServiceEvent.fireKernelServiceEvent(KernelServiceEvent.EVENT_SERVICE_REGIST, urn, service, null);
        }
    }

    public final void setChildTypes(Class<? extends KernelService>[] childTypes) {
        // A null argument resets the allowed types to NULL_CHILDREN.
        this.childTypes = (childTypes == null) ? NULL_CHILDREN : childTypes;
    }

    /**
     * Accepts the child if its class is the same as, or a subclass of, any allowed type; otherwise
     * it reports invalid.child.service. Subclasses may override this to change the check.
     */
    protected void preRegistChildService(KernelService service) {
        Class<? extends KernelService> type = service.getClass();
        Class[] types = this.childTypes;
        for (Class<? extends KernelService> clazz : types) {
            if (clazz.isAssignableFrom(type)) {
                return;
            }
        }

        ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("invalid.child.service", service.getClass().getName()));
    }

    protected void childrenModified() {
    }

    public final void reorganizeChildService(KernelService service) {
        // Asks the map to re-key this child under its current service name; a false result means
        // the service was not found among the children.
        if (this.children.updateKeyByValue(service.getServiceName(), service)) {
            return;
        }

        ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("unknown.child.service", service.toString()));
    }

    protected void preRemoveChildService(KernelService service) {
    }

    /**
     * The preRemoveChildService hook runs before the check that the child's parent link points to
     * this service.
     */
    public final void removeChildService(KernelService service) {
        preRemoveChildService(service);
        KernelService parent = service.getParentService();
        if (parent != this) {
            ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("", service.toString()));
            return;
        }

        synchronized (this.children) {
            // The entry is found by value, so the child is removed even if its name no longer
            // matches its key; a mismatch is only logged.
            String key = this.children.removeByValue(service);

            if (key == null) {
                CommonLogGW.warn(ResourceContext.getBundledMessage("cannot.remove.unregist.service", key, service.getServiceName()));
                return;
            }

            if (!key.equals(service.getServiceName())) {
                CommonLogGW.warn(ResourceContext.getBundledMessage("remove.service.name.violation", key, service.getServiceName()));
            }
            childrenModified();
        }

        if (KernelServiceEvent.isAvailable()) {
            KernelServiceEvent.fireKernelServiceEvent(KernelServiceEvent.EVENT_SERVICE_REMOVE,
                    service.getServiceURN(), service, null);
        }
    }

    public final void updateAttribute(String key, Object value) throws Exception {
        KernelServiceDelegatorForManagement.updateServiceAttribute(this, key, value);
    }

    public final Object getAttribute(String name) throws Exception {
        return KernelServiceDelegatorForManagement.getServiceAttributeValue(this, name);
    }

    public final void enumerate(KernelServiceEnumerator enumerator) {
        // Destroyed or removed services yield nothing, and that check happens before the children
        // map, which destroy nulls, is touched.
        switch (getStatus()) {
            case STATUS_DESTROY:
            case STATUS_REMOVE:
                return;
            default:
                // Children are copied to an array first, so callbacks that change the map do not
                // disturb the loop; each child is passed to the enumerator and then enumerates its
                // own subtree, depth-first and pre-order.
                KernelService[] list = this.children.getValueList().toArray(new KernelService[]{});
                for (KernelService child : list) {
                    enumerator.enumerate(child);
                    child.enumerate(enumerator);
                }
        }

    }

    //-----  Status Management methods -----

    public synchronized final String getServiceURN() {
        // Builds the parent URN, a colon and this name, recursing through every ancestor, and
        // caches the result. A parent URN of "root" and a name of "web" give "root:web"; a parent
        // whose URN is empty gives just "web". Both the instance monitor and obj are held while it
        // runs.
        synchronized (this.obj) {
            if (this.serviceURN != null) {
                return this.serviceURN;
            }
            StringBuffer buffer = null;
            try {
                buffer = ResourceContext.getAppendable();
                if (this.parentService != null) {
                    String pUrn = this.parentService.getServiceURN();
                    if (pUrn.length() > 0) {
                        buffer.append(pUrn);
                        buffer.append(':');
                    }
                }
                buffer.append(getServiceName());
                this.serviceURN = buffer.toString();
            } finally {
                ResourceContext.recycleAppendable(buffer);
            }

            return this.serviceURN;
        }
    }

    /**
     * Every service starts in STATUS_CREATE; validateServiceStatus, start and stop change it.
     */
    private int currentStatus = STATUS_CREATE;

    public final int getStatus() {
        return this.currentStatus;
    }

    public final String getStatusName() {
        return getStatusName(this.currentStatus);
    }

    protected final void checkStartService() {
        checkServiceService(STATUS_START);
    }

    /**
     * Passes silently when the status matches; otherwise it reports invalid.service.status with
     * the URN and the current and expected status names.
     */
    protected final void checkServiceService(int status) {
        if (this.currentStatus == status) {
            return;
        }

        ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("invalid.service.status",
                getServiceURN(),
                getStatusName(this.currentStatus), getStatusName(status)));

    }

    /**
     * The gate for status changes: currentStatus becomes the target only after the checks for that
     * target pass, and a failed check reports and returns without changing it. Allowed targets are
     * UPDATE_CHANGE from any status, BOOT from CREATE, START when the parent is started or absent,
     * STOP from START for a non-root service with a started or absent parent, DESTROY from STOP,
     * BOOT, START_FAIL or CREATE for a non-root service, and REMOVE from DESTROY.
     */
    private final void validateServiceStatus(int status) {
        KernelService parent = getParentService();
        switch (status) {
            // No check, so the status becomes STATUS_UPDATE_CHANGE.
            case STATUS_UPDATE_CHANGE:
                break;
            case STATUS_DESTROY:
                if (isRootService()) {
                    ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("root.service.cannot.destroy",
                            getStatusName(getStatus()), String.valueOf(getStatus())));
                    return;
                }
                if (this.getStatus() != STATUS_STOP
                        && this.getStatus() != STATUS_BOOT
                        && this.getStatus() != STATUS_START_FAIL
                        && this.getStatus() != STATUS_CREATE) {
                    ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.destroy.because.current.status.invalid",
                            getServiceURN(),
                            getClass().getName(),
                            getStatusName(getStatus()),
                            String.valueOf(getStatus())));
                    return;
                }
                break;
            case STATUS_BOOT:
                if (this.getStatus() != STATUS_CREATE) {
                    ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.boot.because.current.status.invalid",
                            getStatusName(getStatus()),
                            String.valueOf(getStatus())));
                    return;
                }
                break;
            case STATUS_REMOVE:
                if (this.getStatus() != STATUS_DESTROY) {
                    ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.remove.because.current.status.invalid",
                            getStatusName(getStatus()), String.valueOf(getStatus())));
                    return;
                }
                break;
            case STATUS_STOP:
                if (isRootService()) {
                    ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("root.service.cannot.stop",
                            getServiceURN(), getStatusName(getStatus()), String.valueOf(getStatus())));
                    return;
                }
                if (this.getStatus() != STATUS_START) {
                    ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.stop.because.current.status.invalid",
                            getServiceURN(), getStatusName(getStatus()), String.valueOf(getStatus())));
                    return;
                }

                // Stopping also needs a started parent; this case is logged as fatal as well as
                // reported.
                if (parent != null && parent.getStatus() != STATUS_START) {
                    CommonLogGW.fatal(ResourceContext.getBundledMessage("cannot.stop.because.parent.status.invalid",
                            getStatusName(parent.getStatus()),
                            String.valueOf(parent.getStatus())));
                    ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.stop.because.parent.status.invalid",
                            getStatusName(parent.getStatus()),
                            String.valueOf(parent.getStatus())));
                    return;
                }
                break;
            // Start checks only the parent, not this service's own current status.
            case STATUS_START:
                if (parent != null) {
                    if (parent.getStatus() != STATUS_START) {
                        ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.start.because.parent.status.invalid",
                                getStatusName(parent.getStatus()),
                                String.valueOf(parent.getStatus())));
                        return;
                    }
                }
                break;
            default:
                // An unknown target is only logged, and the status stays as it was.
                CommonLogGW.warn(ResourceContext.getBundledMessage("unchecked.status", String.valueOf(status)));
                return;
        }
        this.currentStatus = status;
    }

    /**
     * The status is set first, then the doApplyChangeAttribute hook runs, then the APPLY_CHANGE
     * event fires.
     */
    public final void applyChangeAttribute() {
        validateServiceStatus(STATUS_UPDATE_CHANGE);
        doApplyChangeAttribute();
        if (KernelServiceEvent.isAvailable()) {
            KernelServiceEvent.fireKernelServiceEvent(KernelServiceEvent.EVENT_SERVICE_APPLY_CHANGE, getServiceURN(), this, null);
        }
    }

    protected void doApplyChangeAttribute() {
    }

    public final void boot() {
        // Only allowed from CREATE; registChildService calls it, so a registered child is booted
        // there.
        validateServiceStatus(STATUS_BOOT);
        doBoot();
        if (KernelServiceEvent.isAvailable()) {
            KernelServiceEvent.fireKernelServiceEvent(KernelServiceEvent.EVENT_SERVICE_BOOT, getServiceURN(), this, null);
        }
    }

    protected void doBoot() {
    }

    public final void start() {
        // The status is already START before doStart runs.
        validateServiceStatus(STATUS_START);
        try {
            CommonLogGW.info(ResourceContext.getBundledMessage("begin.start.service", getServiceURN()));
            doStart();
            CommonLogGW.info(ResourceContext.getBundledMessage("finish.start.service", getServiceURN()));
        } catch (Throwable thw) {
            // Replaces the START status set by validateServiceStatus. The START_ERROR event
            // carries the throwable as its argument, and the START event is not fired.
            this.currentStatus = STATUS_START_FAIL;
            CommonLogGW.error(ResourceContext.getBundledMessage("error.on.starting.service", toString()), thw);
            if (KernelServiceEvent.isAvailable()) {
                KernelServiceEvent.fireKernelServiceEvent(KernelServiceEvent.EVENT_SERVICE_START_ERROR, getServiceURN(), this, thw);
            }
            ExceptionGW.filterThrowable(131071,
                    ResourceContext.getBundledMessage("error.on.starting.service", toString()), thw);
            return;
        }
        if (KernelServiceEvent.isAvailable()) {
            KernelServiceEvent.fireKernelServiceEvent(KernelServiceEvent.EVENT_SERVICE_START, getServiceURN(), this, null);
        }
    }

    protected void doStart() throws Throwable {
    }

    public final void stop() {
        // The root context's lock is held across the whole subtree, so stop and destroy calls in
        // the same tree do not interleave.
        Object lock = getRootContext().getContextLockObject();
        synchronized (lock) {

            CommonLogGW.info(ResourceContext.getBundledMessage("begin.stop.target.service", getServiceURN()));
            // An already stopped service returns early with no STOP event.
            if (getStatus() == STATUS_STOP) {
                CommonLogGW.info(ResourceContext.getBundledMessage("stopping.service.skip.already.stop", getServiceURN()));
                return;
            }

            List<KernelService> list = this.children.getValueList();
            // Children are stopped while this service is still in START, because a child's stop
            // requires its parent to be in STATUS_START.
            for (int i = 0, j = list.size(); i < j; i++) {
                KernelService temp = list.get(i);
                CommonLogGW.info(ResourceContext.getBundledMessage("begin.stop.child.service", getServiceURN(), temp.getServiceURN()));
                temp.stop();
                CommonLogGW.info(ResourceContext.getBundledMessage("finish.stop.child.service", getServiceURN(), temp.getServiceURN()));
            }

            // Set only after every child has stopped, for the reason given above the loop.
            validateServiceStatus(STATUS_STOP);

            try {
                CommonLogGW.info(ResourceContext.getBundledMessage("try.do.stop.service", getServiceURN()));
                doStop();
                CommonLogGW.info(ResourceContext.getBundledMessage("success.do.stop.service", getServiceURN()));
            } catch (Throwable thw) {
                // destroy treats STOP_FAIL like START and calls stop again.
                this.currentStatus = STATUS_STOP_FAIL;
                CommonLogGW.error(ResourceContext.getBundledMessage("error.on.doing.stop.service", toString()), thw);
                if (KernelServiceEvent.isAvailable()) {
                    KernelServiceEvent.fireKernelServiceEvent(KernelServiceEvent.EVENT_SERVICE_STOP_ERROR, getServiceURN(), this, thw);
                }
                ExceptionGW.filterThrowable(131071,
                        ResourceContext.getBundledMessage("error.on.doing.stop.service", toString()), thw);
                return;
            }

            CommonLogGW.info(ResourceContext.getBundledMessage("finish.stop.target.service", getServiceURN()));
        }

        // Fired after the lock is released, and only when doStop succeeded.
        if (KernelServiceEvent.isAvailable()) {
            KernelServiceEvent.fireKernelServiceEvent(KernelServiceEvent.EVENT_SERVICE_STOP, getServiceURN(), this, null);
        }
    }

    protected void doStop() throws Throwable {
    }

    public final void destroy() {
        Object lock = getRootContext().getContextLockObject();
        synchronized (lock) {
            // Cases fall through. A started or stop-failed service is stopped first. Then the
            // children are destroyed, the status becomes DESTROY, doDestroy runs, the event fires
            // and the child map is finalized. A destroyed service goes straight to removal, and a
            // removed one returns.
            switch (getStatus()) {
                case STATUS_START:
                case STATUS_STOP_FAIL:
                    stop();
                case STATUS_CREATE:
                case STATUS_BOOT:
                case STATUS_START_FAIL:
                case STATUS_STOP:
                    List<KernelService> list = this.children.getValueList();
                    // each destroyed child removes itself from this list
                    while (list.size() > 0) {
                        KernelService temp = list.get(0);
                        temp.destroy();
                    }
                    // Validated only after the children are gone, and after the stop above for a
                    // started service, since DESTROY is not allowed from START.
                    validateServiceStatus(STATUS_DESTROY);
                    doDestroy();
                    if (KernelServiceEvent.isAvailable()) {
                        KernelServiceEvent.fireKernelServiceEvent(KernelServiceEvent.EVENT_SERVICE_DESTROY, getServiceURN(), this, null);
                    }
                    ObjectFinalizer.finalizeMap(this.children);
                    // Once destroyed, enumerate returns early for DESTROY and REMOVE before it
                    // would touch this map.
                    this.children = null;
                case STATUS_DESTROY:
                    break;
                case STATUS_REMOVE:
                    return;
                default:
                    // An unknown status is only warned about, and the code still goes on to the
                    // removal step below.
                    CommonLogGW.warn(ResourceContext.getBundledMessage("unknown.destroy.status", String.valueOf(getStatus())));
            }

            // Moves to REMOVE and detaches from the parent; the parent's removeChildService takes
            // this service out of its map, which is what shrinks the list in the parent's destroy
            // loop.
            if (!(getStatus() == STATUS_REMOVE)) {
                validateServiceStatus(STATUS_REMOVE);
                getParentService().removeChildService(this);
            }
        }
    }

    protected void doDestroy() {
    }

    //----- KernelService Implements ------

    public final boolean isStartOnRegist() {
        return startOnRegist;
    }

    public final void setStartOnRegist(boolean startOnRegist) {
        this.startOnRegist = startOnRegist;
    }

    public final String getServiceName() {
        return serviceName;
    }

    public final String getServiceDesc() {
        // Falls back to serviceName on first read and keeps that value.
        if (serviceDesc == null) {
            serviceDesc = serviceName;
        }
        return serviceDesc;
    }

    public final void setServiceDesc(String serviceDesc) {
        this.serviceDesc = serviceDesc;
    }

    @ValidationMethod
    private final void validateKernelServiceImpl() {
        if ((serviceDesc != null) && serviceDesc.startsWith("@")) {
            serviceDesc = ResourceContext.getBundledMessage(serviceDesc.substring(1));
        }

        if ((serviceNote != null) && serviceNote.startsWith("@")) {
            serviceNote = ResourceContext.getBundledMessage(serviceNote.substring(1));
        }
    }
}
