/*
 * Walks a directory tree and collects each file whose name ends in .pmx, in any letter case, as a
 * ModelFile holding the name without its extension, the absolute path, the path relative to the
 * scan root and the file size. Files that cannot be visited are skipped and the walk goes on.
 */
package jaltalix;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

final class PmxFileVisitor extends SimpleFileVisitor {
   private List entries;
   private Path root;

   PmxFileVisitor(List entries, Path root) {
      this.entries = entries;
      this.root = root;
   }

   private FileVisitResult addPmxFile(Path path, BasicFileAttributes attributes) {
      String fileName;
      if ((fileName = path.getFileName().toString()).toLowerCase().endsWith(".pmx")) {
         this.entries.add(new PmxModelScanner.ModelFile(fileName.substring(0, fileName.length() - 4), path.toAbsolutePath(), this.root.relativize(path), attributes.size()));
      }

      return FileVisitResult.CONTINUE;
   }

   private static FileVisitResult continueVisit() {
      return FileVisitResult.CONTINUE;
   }

   @Override
   public final FileVisitResult visitFileFailed(Object file, IOException exception) {
      return FileVisitResult.CONTINUE;
   }

   @Override
   public final FileVisitResult visitFile(Object file, BasicFileAttributes attributes) {
      // Entries are appended to the caller's list; for example Hero.PMX gives the name Hero, since
      // the last four characters are cut.
      Path path = (Path)file;
      String fileName;
      if ((fileName = path.getFileName().toString()).toLowerCase().endsWith(".pmx")) {
         this.entries.add(new PmxModelScanner.ModelFile(fileName.substring(0, fileName.length() - 4), path.toAbsolutePath(), this.root.relativize(path), attributes.size()));
      }

      return FileVisitResult.CONTINUE;
   }
}
