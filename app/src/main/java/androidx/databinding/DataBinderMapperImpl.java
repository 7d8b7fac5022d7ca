package androidx.databinding;

/**
 * The mapper DataBindingUtil creates by this fixed name (written by hand, since no data-binding
 * compiler runs in this build). It merges this module's mapper, which in turn lists the base
 * adapters' mapper as its dependency.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.selviLix.android.DataBinderMapperImpl());
  }
}
