/*
 * Answers GET requests by asking the CDI bean manager for the Message beans under any qualifier.
 * It sorts them by bean class name and writes each one's text as a plain-text line.
 */
package example.web;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.util.AnnotationLiteral;
import javax.enterprise.inject.Any;
import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prints the text of every Message bean, one a line, in the order of their class names.
 */
public class MessagesServlet extends HttpServlet {

  @Inject
  BeanManager beanManager;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The @Any literal matches beans whatever their qualifiers, and sorting by class name gives a
    // stable output order.
    List<Bean<?>> beans = beanManager.getBeans(Message.class, new AnnotationLiteral<Any>() {}).stream()
        .sorted(Comparator.comparing(bean -> bean.getBeanClass().getName())).collect(Collectors.toList());
    // Set before the writer is first obtained.
    response.setContentType("text/plain");
    for (Bean<?> bean : beans) {
      // Each bean gets its own new creational context, and text() runs on the contextual reference
      // returned here.
      Message message = (Message) beanManager.getReference(bean, Message.class, beanManager.createCreationalContext(bean));
      response.getWriter().println(message.text());
    }
  }
}
