package ak.im.service;

import java.util.HashMap;

class AKCoreService$11 extends HashMap<String, String> {
   final AKCoreService this$0;

   final StringBuilder val$builder;

   final String val$suffix;

   AKCoreService$11(AKCoreService service, StringBuilder builder, String suffix) {
     this.this$0 = service;
     this.val$builder = builder;
     this.val$suffix = suffix;
     // Single entry "ex": the builder's text at construction time followed by the suffix. Later
     // edits to the builder are not reflected.
     put("ex", val$builder.toString() + val$suffix);
   }
}
