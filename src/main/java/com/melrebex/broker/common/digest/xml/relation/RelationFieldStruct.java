/*
 * Builds and caches, for each class, a list of reflective field entries taken from its MemberField
 * and CloneCopyField annotations, and uses that list to copy objects, fill them from an XML
 * element and write them into one. lookup makes at most one struct per class, under a lock on the
 * shared map. The constructor calls lookup on the superclass, so copy, initialize and
 * generateMemberFields each run the superclass chain first and then this class's own entries.
 * Entries are created by delegators that delegatorMap holds by annotation type.
 */
package com.melrebex.broker.common.digest.xml.relation;

import com.melrebex.broker.annotation.CloneCopyField;
import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.SelfNodeAssign;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ReflectUtil;
import com.melrebex.broker.lang.ResourceContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class RelationFieldStruct {

   private static final Map<Class, RelationFieldStruct> structMap = new HashMap<Class, RelationFieldStruct>();

   /**
    * A null class returns null, which is what ends the superclass recursion above Object. The
    * struct is put in the map only after its constructor has finished.
    */
   public static final RelationFieldStruct lookup(Class clazz) throws Throwable {

      if(clazz == null) return null;

      RelationFieldStruct struct = null;

      synchronized(structMap) {
         struct = structMap.get(clazz);
         if(struct != null) return struct;

         // The constructor runs while the lock is held and calls lookup for the superclass on the
         // same thread; Java monitors are reentrant, so this nested entry does not deadlock.
         struct = new RelationFieldStruct(clazz);
         structMap.put(clazz, struct);

         return struct;
      }
   }

   /**
    * Keyed by the short type value of the annotation; a type with no delegator makes the
    * constructor throw NullPointerException at delegator.create.
    */
   static final Map<Short, RelationFieldEntryDelegator> delegatorMap = new HashMap<Short, RelationFieldEntryDelegator>();

   /**
    * Registering a second delegator for the same type replaces the first one.
    */
   static final void registRelationFieldEntryDelegator(short type, RelationFieldEntryDelegator delegator) {
      delegatorMap.put(type, delegator);
   }

   final Class clazz;

   final RelationFieldStruct superStruct;

   /**
    * Stays null unless the class has a SelfNodeAssign field whose type is an Element subtype.
    */
   Field selfNodeField = null;

   /**
    * Holds the MemberField entries first and then the CloneCopyField entries, in the order
    * extraction returns them.
    */
   final List<RelationFieldEntry> list = new ArrayList<RelationFieldEntry>();

   RelationFieldStruct(Class clazz) throws Throwable  {
      this.clazz = clazz;

      List<Field> member = null;

      try {
         // The list is borrowed from ResourceContext and handed back in the finally block, even
         // when a delegator throws.
         member = ResourceContext.getList();

         ReflectUtil.extractAnnotationMemberFields(clazz, null, MemberField.class, member);

         for(Field field: member) {
            MemberField anno = (MemberField)field.getAnnotation(MemberField.class);

            RelationFieldEntryDelegator delegator = delegatorMap.get(anno.type());
            // Entry kind 2 marks MemberField entries. When the annotation's clazz is Void, the
            // field's declared type is used instead.
            list.add(
               delegator.create(
                  this,
                  field,
                  (byte) 2,
                  anno.type(),
                  anno.skipOnCopy(),
                  anno.nullable(),
                  anno.singletone(),
                  anno.elementName(),
                  anno.keyClazz(),
                  anno.clazz().equals(Void.class) ? field.getType() : anno.clazz()
               )
            );
         }

         // The borrowed list is emptied so the second scan starts with no MemberField fields in
         // it.
         member.clear();

         ReflectUtil.extractAnnotationMemberFields(clazz, null, CloneCopyField.class, member);

         for(Field field: member) {
            CloneCopyField anno = (CloneCopyField)field.getAnnotation(CloneCopyField.class);

            RelationFieldEntryDelegator delegator = delegatorMap.get(anno.type());
            // Entry kind 3 entries are created with skipOnCopy false, nullable true, a blank
            // element name and a Void key class, so copy always includes them.
            list.add(
               delegator.create(
                  this,
                  field,
                  (byte) 3,
                  anno.type(),
                  false,
                  true,
                  anno.singletone(),
                  Constant.BLANK_STRING,
                  Void.class,
                  field.getType()
               )
            );
         }

         // setAccessible is needed because initialize writes the element into this field by
         // reflection.
         selfNodeField = ReflectUtil.extractAnnotationMemberFields(clazz, SelfNodeAssign.class, null);
         if(selfNodeField != null && Element.class.isAssignableFrom(selfNodeField.getType()))
            selfNodeField.setAccessible(true);
         else
            selfNodeField = null;


      } finally {
         ResourceContext.recycleList(member);
      }

      // 상위클래스의 Struct를 설정
      // 상위클래스가 없을경우 lookup()에 의해 자동으로 null이 지정됨.
      superStruct = lookup(clazz.getSuperclass());
   }

   /**
    * Superclass fields are copied before this class's fields. Entries flagged skipOnCopy are left
    * untouched on the target.
    */
   public final void copy(Object fromObject, Object toObject) throws Throwable {
      if(superStruct != null) superStruct.copy(fromObject, toObject);

      List<RelationFieldEntry> entries = list;
      final int length = entries.size();

      for(int i = 0; i < length; i++) {
         RelationFieldEntry entry = entries.get(i);

         if(entry.isSkipOnCopy()) continue;

         entry.copy(fromObject, toObject);
      }
   }

   /**
      CloneCopyField 필드는 초기화 하지 않는다.
      즉, 별도의 복제된 레퍼런스를 가리키고 있음
   */
   public final void initialize(Object initObject, Element elm) throws Throwable {
      // The superclass entries and the self node are set before this class's entries are read from
      // the element.
      if(superStruct != null) superStruct.initialize(initObject, elm);

      if(selfNodeField != null)
         selfNodeField.set(initObject, elm);

      List<RelationFieldEntry> entries = list;
      final int length = entries.size();

      for(int i = 0; i < length; i++) {
         RelationFieldEntry entry = entries.get(i);

         // Only entries with kind 2 (MemberField) are read from the element.
         if(entry.entryType != 2) continue;

         entry.initialize(initObject, elm);
      }
   }

   /**
    * Every entry is written, both kinds 2 and 3, with superclass fields written into the element
    * first.
    */
   public final void generateMemberFields(Object obj, Document doc, Element elm) throws Throwable {
      if(superStruct != null) superStruct.generateMemberFields(obj, doc, elm);

      List<RelationFieldEntry> entries = list;
      final int length = entries.size();

      for(int i = 0; i < length; i++) {
         RelationFieldEntry entry = entries.get(i);

         entry.generate(obj, doc, elm);
      }
   }


   static {

      // Static initializers run in textual order, so structMap and delegatorMap already exist when
      // these load calls run.
      RelationFieldEntryDelegatorImpl.load(null);
      RelationFieldEntryDelegatorDepend.load(null);
      RelationFieldEntryDelegatorAttribute.load(null);
   }

   /**
    * The key attribute wins and id is used only when key is empty. For example, key="" and id="a7"
    * gives "a7". DOM getAttribute returns an empty string for a missing attribute, so if both are
    * absent the result is "".
    */
   static final String extractHashKeyString(Element refElm) {
      String key = refElm.getAttribute("key");
      String id = (key == null || key.length() == 0) ? refElm.getAttribute("id") : key;

      return id;
    }
}
